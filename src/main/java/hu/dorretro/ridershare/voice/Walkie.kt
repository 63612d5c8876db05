/*
 * Runs a push-to-talk voice client over Socket.IO. Outgoing speech goes from the microphone
 * through Codec2 encoding and is either streamed live in `ptt:data` chunks or, without a live
 * talk, uploaded as one voice message. Incoming talks and clips are decoded per `talkId` and fed
 * through one unbounded queue to a single playback loop. Three pieces of state are shared between
 * socket threads and coroutines: `tx` (the one outgoing talk), the `rx` decoder map (locked on
 * itself) and `playQueue`. The `ptt:start` ack, or its 8 s timeout, decides between live and
 * upload mode before `finish` can run.
 */
package hu.dorretro.ridershare.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.util.Log
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarMe
import hu.dorretro.ridershare.data.VoiceClip
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Az app walkie-talkie rétege: Socket.IO-kliens, mikrofon → Codec2 → chunkok
 * a szerverre, a fogadott adások dekódolása és lejátszása.
 */
@OptIn(ExperimentalSerializationApi::class)
class Walkie(
    private val context: Context,
    internal val repo: RiderRepository,
) {
    /**
     * SupervisorJob keeps one failing child, such as an upload, a beep release or a recording,
     * from cancelling the others or the play loop; `record` and `playLoop` move themselves to the
     * IO dispatcher.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(WalkieState())
    val state: StateFlow<WalkieState> = _state.asStateFlow()

    /** Felhasználónak szóló üzenetek: hibák és értesítések (közbeszólás,
     *  csoport-beosztás, túra-újratervezés). */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * There is no replay, so messages emitted while nobody collects are lost, and `tryEmit` drops
     * a message when a slow collector has all four buffer slots filled.
     */
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    /** Frissen mentett vagy érkezett hangüzenetek. */
    private val _saved = MutableSharedFlow<VoiceClip>(extraBufferCapacity = 8)
    /**
     * Has the same no-replay behaviour as `errors`, with eight buffer slots.
     */
    val saved: SharedFlow<VoiceClip> = _saved.asSharedFlow()

    /** A saját PTT-célválasztás (operáció, cél) párként; nem perzisztens. */
    private val _target = MutableStateFlow<Pair<Long, PttTarget>?>(null)
    val targetFlow: StateFlow<Pair<Long, PttTarget>?> = _target.asStateFlow()
    /**
     * Non-SAR operations always get All. A stored choice counts only for the operation it was set
     * for: with a choice stored for op 5, asking for op 7 falls through to the role-based default.
     */
    fun target(op: Long): PttTarget {
        if (!repo.isSarGroup(op)) return PttTarget.All
        _target.value?.let { if (it.first == op) return it.second }
        // Alapértelmezés: diszpécsernek mindenki, másnak a diszpécserek.
        return if (repo.user.value?.isDispatcher == true) PttTarget.All else PttTarget.Dispatchers
    }
    /**
     * Only one pair is kept, so choosing a target for another operation discards the previous
     * choice.
     */
    fun setTarget(op: Long, t: PttTarget) { _target.value = op to t }

    val sarMe: StateFlow<SarMe?> get() = repo.sarMe

    // ---- socket ------------------------------------------------------------

    private var socket: Socket? = null
    /**
     * Token and origin the current socket was built with; `connect` compares them to decide
     * whether it may reuse the socket.
     */
    private var socketToken: String? = null
    private var socketUrl: String? = null

    /**
     * Shares the instance monitor with `disconnect`, so building and tearing down a socket never
     * interleave. With no auth token it returns without doing anything.
     */
    @Synchronized
    fun connect() {
        val token = repo.authToken() ?: return
        val url = repo.api.origin()
        // The same origin and token reuse the existing socket and only reconnect it if needed; any
        // change rebuilds it from scratch.
        socket?.let {
            if (socketUrl == url && socketToken == token) {
                if (!it.connected()) it.connect()
                return
            }
        }
        // Tearing down first also stops any outgoing talk and ends the incoming ones tied to the
        // old socket.
        disconnect()
        // The library reconnects automatically, with delays growing from 2 s up to 20 s.
        val opts = IO.Options.builder()
            .setAuth(mapOf("token" to token, "app" to "hu.dorretro.ridershare"))
            .setReconnection(true).setReconnectionDelay(2_000)
            .setReconnectionDelayMax(20_000).build()
        // A failure to create the socket is only logged, and the state stays disconnected.
        val s = try { IO.socket(url, opts) } catch (e: Throwable) {
            Log.w(TAG, "socket", e); return
        }
        s.on(Socket.EVENT_CONNECT) { _state.update { it.copy(connected = true) } }
        // The keys are copied under the `rx` lock before iterating, because `onRemoteEnd` removes
        // entries from that map.
        s.on(Socket.EVENT_DISCONNECT) {
            _state.update { it.copy(connected = false, busy = null, busyFromId = null) }
            // The talks being heard lose their end with the connection: they end here.
            synchronized(rx) { rx.keys.toList() }.forEach(::onRemoteEnd)
        }
        s.on(Socket.EVENT_CONNECT_ERROR) {
            _state.update { it.copy(connected = false) }
        }
        // Each handler expects its payload as the first argument, a JSONObject, and ignores the
        // event otherwise.
        s.on("ptt:start") { a -> (a.firstOrNull() as? JSONObject)?.let(::onRemoteStart) }
        s.on("ptt:data") { a -> (a.firstOrNull() as? JSONObject)?.let(::onRemoteData) }
        s.on("ptt:end") { a ->
            (a.firstOrNull() as? JSONObject)?.let { onRemoteEnd(it.optString("talkId")) }
        }
        // A `ptt:clip` is announced and possibly played, while a `ptt:saved` is only announced;
        // payloads that fail to parse are dropped.
        s.on("ptt:clip") { a -> (a.firstOrNull() as? JSONObject)?.let(::parseClip)?.let(::onRemoteClip) }
        s.on("ptt:saved") { a -> (a.firstOrNull() as? JSONObject)?.let(::parseClip)?.let { _saved.tryEmit(it) } }
        s.on("ptt:busy") { a -> (a.firstOrNull() as? JSONObject)?.let(::onBusy) }
        s.on("ptt:cut") { a -> (a.firstOrNull() as? JSONObject)?.let(::onCut) }
        // S.A.R. események: a repository frissíti az állapotot
        s.on("sar:share") { repo.scope.launch { repo.sarShare() } }
        s.on("sar:teams") { repo.scope.launch { repo.sarTeams() } }
        // The notice is emitted only when the payload names a team; the repository is refreshed
        // either way.
        s.on("sar:team") { a ->
            val d = a.firstOrNull() as? JSONObject
            d?.optJSONObject("team")?.optString("name")?.let {
                _errors.tryEmit("👥 ${d?.optString("by")} beosztott a csoportba: $it")
            }
            repo.scope.launch { repo.sarTeamJoined() }
        }
        // túra-újratervezés: értesítés a felhasználónak
        s.on("tour:rerouted") { a ->
            (a.firstOrNull() as? JSONObject)?.let { d ->
                fun km(k: String) = if (d.isNull(k)) "?" else "%.1f km".format(d.optDouble(k) / 1000)
                // `km` turns metres into kilometres with one decimal in the default locale (12345
                // becomes 12.3 km) and shows "?" for a null field.
                _errors.tryEmit(
                    "⛔ A(z) „${d.optString("name")}” túrát újraterveztük: nem járható szakasz került rá " +
                        "(${d.optString("reason")}). Táv: ${km("oldDistance")} → ${km("newDistance")}")
            }
        }
        s.on("sar:invite") { repo.scope.launch { repo.sarInvite() } }
        s.on("sar:task") { repo.scope.launch { repo.sarTask() } }
        // The fields are stored only after every handler is registered, so a reuse check never
        // sees a half-built socket.
        socket = s; socketUrl = url; socketToken = token
        s.connect()
    }

    @Synchronized
    fun disconnect() {
        // This only flags the talk as released; the recording loop ends it on its next pass.
        stopTalking()
        // `off()` removes all listeners first, so the EVENT_DISCONNECT handler does not run here;
        // the next lines end incoming talks and update the state themselves.
        socket?.let { it.off(); it.disconnect() }
        synchronized(rx) { rx.keys.toList() }.forEach(::onRemoteEnd)
        socket = null; socketUrl = null; socketToken = null
        _state.update { it.copy(connected = false) }
    }

    /**
     * Only "common" and "team" channel events are considered, and the user's own are ignored. An
     * active event shows "<name> beszél → <label>". An inactive one clears the banner only if the
     * same speaker set it, so a late stop from speaker A cannot wipe speaker B's banner.
     */
    private fun onBusy(d: JSONObject) {
        if (d.optString("channel") != "common" && d.optString("channel") != "team") return
        val from = d.optJSONObject("from") ?: return
        val id = from.optLong("id")
        if (id == repo.user.value?.id) return
        if (d.optBoolean("active")) {
            val who = from.optString("name")
            val tl = d.optString("toLabel").takeIf { it.isNotBlank() }?.let { " → $it" } ?: ""
            _state.update { it.copy(busy = "$who beszél$tl", busyFromId = id) }
        } else _state.update {
            if (it.busyFromId == id) it.copy(busy = null, busyFromId = null) else it
        }
    }

    /**
     * Acts only when the cut names the current outgoing talk. Setting `closed` before `abort`
     * turns the later `finish` into a no-op, so neither `ptt:end` nor an upload follows.
     */
    private fun onCut(d: JSONObject) {
        val t = tx ?: return
        synchronized(t) {
            if (t.talkId != d.optString("talkId")) return
            t.closed = true
            abort(t)
        }
        beep(ToneGenerator.TONE_PROP_NACK)
        _errors.tryEmit(
            (d.optString("by").ifBlank { "Az irányító" }) + " közbeszólt – az adásod megszakadt")
    }

    // ---- adás (mic → Codec2 → socket) ---------------------------------------

    class Tx(
        val operationId: Long, val target: PttTarget, val codec: Int,
    ) {
        /**
         * Set from a successful ack; while it is null, recorded frames only accumulate in
         * `pending`.
         */
        @Volatile var talkId: String? = null
        /**
         * Stop request polled by the recording loop; it is also set once recording ends.
         */
        @Volatile var released = false
        /** A ptt:start ackja még nem érkezett meg: addig nem dől el, hogy élő
         *  adás vagy feltöltés lesz. */
        @Volatile var waitingAck = true
        /**
         * True means the whole recording is uploaded at the end instead of being streamed live.
         */
        @Volatile var upload = false
        /**
         * Lets whichever comes last, the ack handling or the end of recording, call `finish`.
         */
        @Volatile var recordDone = false
        /**
         * Makes `finish` run at most once; it is read and written under `synchronized(t)`.
         */
        var closed = false
        /**
         * Sequence number of each `ptt:data` chunk, starting at 0.
         */
        var seq = 0
        /**
         * Count of encoded frames; it drives the length cap and the 200 ms minimum for uploads.
         */
        var frames = 0
        /** egy kódolt frame hossza ms-ben; kodek-módonként eltér. */
        @Volatile var frameMs: Int = 40
        /**
         * Encoded bytes not yet sent live; `sendPending` empties it.
         */
        val pending = ByteArrayOutputStream()
        /**
         * Every encoded byte of the talk, kept for a possible upload.
         */
        val all = ByteArrayOutputStream()
        var job: Job? = null
    }

    /**
     * At most one outgoing talk exists. It is volatile because socket callbacks, the recording
     * coroutine and the UI all read it.
     */
    @Volatile private var tx: Tx? = null

    /** Adás indítása az operáció aktuális céljára; kapcsolat nélkül a felvétel
     *  a végén hangüzenetként töltődik fel. */
    fun startTalking(operationId: Long) {
        // A new press is ignored until the previous talk is cleared, either when recording ends or
        // by `abort`.
        if (tx != null) return
        val target = target(operationId)
        // The codec mode is 1600 for SAR groups and 3200 otherwise; it is sent to the server and
        // also used for the upload.
        val t = Tx(operationId, target, if (repo.isSarGroup(operationId)) 1600 else 3200)
        tx = t
        _state.update { it.copy(talkingTo = target.label) }
        beep(ToneGenerator.TONE_PROP_BEEP)
        val s = socket
        // Live mode is attempted only if the socket is connected at this moment.
        if (s != null && s.connected()) {
            val payload = JSONObject().put("operationId", operationId)
                .put("to", targetJson(target)).put("codec", t.codec)
            // The ack arrives on a socket thread; locking `t` serialises it against the recording
            // loop and the timeout.
            s.emit("ptt:start", payload, Ack { args ->
                val res = args.firstOrNull() as? JSONObject
                val ok = res?.optBoolean("ok") == true
                synchronized(t) {
                    // Reaching this point with `waitingAck` already false means the 8 s timeout
                    // switched the recording to upload mode or the talk was aborted. A server-side
                    // talk opened by a late successful ack is then closed at once, because none of
                    // its audio will be sent live.
                    if (!t.waitingAck) {
                        // már nem várunk az ackra: a megnyílt adást lezárjuk
                        if (ok) socket?.emit("ptt:end", JSONObject().put("talkId", res!!.optString("talkId")))
                        return@Ack
                    }
                    t.waitingAck = false
                    if (ok) {
                        // From here on, the recording loop streams full batches by itself.
                        t.talkId = res!!.optString("talkId")
                        res.optString("toLabel").takeIf { it.isNotBlank() }
                            ?.let { l -> if (tx === t) _state.update { it.copy(talkingTo = l) } }
                        // If recording already ended while the ack was pending, `finish` sends
                        // everything and ends the talk; otherwise the audio buffered during the
                        // wait is flushed now.
                        if (t.recordDone) finish(t) else sendPending(t)
                    } else {
                        _errors.tryEmit(res?.optString("error")?.takeIf { it.isNotBlank() } ?: "Nem sikerült az adás")
                        // elutasított adás: feltöltés sincs
                        t.closed = true
                        abort(t)
                    }
                }
            })
            // ha az ack nem érkezik meg, a felvétel hangüzenetként megy fel
            scope.launch {
                // If no ack arrives within 8 s, the recording falls back to a voice-message
                // upload (ackTimeout); if recording has already stopped, `finish` runs there.
                ackTimeout(t, this@Walkie)
            }
        } else {
            // kapcsolat nélkül nincs élő adás: a felvétel a végén feltöltődik
            t.waitingAck = false
            // Since no ack is awaited, `record` calls `finish` itself when recording stops.
            t.upload = true
        }
        // Recording starts right away, whatever the ack turns out to be, so speech made during the
        // wait is kept in `pending` and `all`.
        t.job = scope.launch(Dispatchers.IO) { record(t) }
    }

    /**
     * This only sets a flag; the talk actually ends when the recording loop sees it.
     */
    fun stopTalking() { tx?.released = true }

    /**
     * Stops the recording and clears the current talk without calling `finish`; callers set
     * `closed` themselves when nothing may be sent.
     */
    private fun abort(t: Tx) {
        t.released = true
        if (tx === t) { tx = null; _state.update { it.copy(talkingTo = null) } }
    }

    /**
     * The loop reads a frame, decimates it, encodes it, buffers it and streams batches; on exit it
     * closes the talk and, if this is still the current talk, clears the state and plays the end
     * tone.
     */
    private suspend fun record(t: Tx) {
        val codec = runCatching { Codec2(Codec2.modeOf(t.codec)) }.getOrNull()
        if (codec == null) { _errors.tryEmit("A hangkodek nem tölthető be"); failRecording(t); return }
        val spf = codec.samplesPerFrame
        // For example, 320 samples per frame at 8 kHz gives 40 ms; `batch` is then 400/40 = 10
        // frames, and `maxFrames` is 120000/40 = 3000.
        t.frameMs = spf * 1000 / 8000
        val batch = (BATCH_MS / t.frameMs).coerceAtLeast(1)
        val maxFrames = MAX_MS / t.frameMs
        var rec: AudioRecord? = null
        try {
            // 8 kHz-en kérjük a Codec2 miatt; ha az eszköz nem adja,
            // 16 kHz-ből átlagolással decimálunk.
            var rate = 8000
            rec = openRecorder(rate)
            // A failed 8 kHz open retries at 16 kHz, and `rate` changes only if that retry
            // succeeds.
            if (rec == null) { rec = openRecorder(16000); if (rec != null) rate = 16000 }
            if (rec == null) { _errors.tryEmit("A mikrofon nem érhető el"); failRecording(t); return }
            // The factor is 1 at 8 kHz and 2 at 16 kHz, so `big` holds exactly one codec frame's
            // worth of input.
            val factor = rate / 8000
            val big = ShortArray(spf * factor)
            val frame = ShortArray(spf)
            rec.startRecording()
            while (scope.isActive && !t.released && t.frames < maxFrames) {
                var off = 0
                // Reads until the frame is full; a zero or negative result ends the read.
                while (off < big.size) {
                    val n = rec.read(big, off, big.size - off)
                    if (n <= 0) break
                    off += n
                }
                // A partial frame is thrown away and ends the recording.
                if (off < big.size) break
                // Each output sample is the mean of `factor` input samples, so at 16 kHz the pair
                // 100 and 300 becomes 200.
                for (i in 0 until spf) {
                    var sum = 0
                    for (k in 0 until factor) sum += big[i * factor + k]
                    frame[i] = (sum / factor).toShort()
                }
                val bytes = codec.encode(frame)
                synchronized(t) {
                    t.pending.write(bytes)
                    t.all.write(bytes)
                    t.frames++
                    if (!t.upload && t.talkId != null && t.pending.size() >= codec.bytesPerFrame * batch) {
                        sendPending(t)
                    }
                }
            }
            runCatching { rec.stop() }; rec.release()
        } catch (e: Exception) {
            Log.w(TAG, "record", e)
            rec?.let { runCatching { it.stop() }; it.release() }
        } catch (e: Throwable) {
            rec?.let { runCatching { it.stop() }; it.release() }
            throw e
        } finally {
            codec.close()
        }
        // If the ack is still pending, the ack handler or the timeout calls `finish` later.
        synchronized(t) {
            t.released = true; t.recordDone = true
            if (!t.waitingAck) finish(t)
        }
        // The state is cleared only if this is still the current talk, since `abort` may have done
        // it already.
        if (tx === t) {
            tx = null; _state.update { it.copy(talkingTo = null) }
            beep(ToneGenerator.TONE_PROP_ACK)
        }
    }

    /**
     * `upload = false` prevents any voice-message upload; a talk that is already live still gets
     * its `ptt:end` from `finish`.
     */
    private fun failRecording(t: Tx) {
        synchronized(t) { t.recordDone = true; t.upload = false; if (!t.waitingAck) finish(t) }
        abort(t)
    }

    /** A megadott mintavétellel nyitja a mikrofont: előbb VOICE_COMMUNICATION,
     *  aztán MIC forrásból. */
    private fun openRecorder(rate: Int): AudioRecord? {
        // A negative value is an error code, meaning the device rejects this configuration.
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        for (src in listOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC)) {
            val r = runCatching {
                // The buffer is at least rate/2 bytes: at 8 kHz that is 4000 bytes, or 250 ms of
                // 16-bit mono audio.
                AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate / 2))
            }.getOrNull()
            if (r != null && r.state == AudioRecord.STATE_INITIALIZED) return r
            // A recorder that was created but not initialised is released before the next source
            // is tried.
            r?.release()
        }
        return null
    }

    /**
     * Callers hold the lock on `t`. Nothing is sent without a `talkId` or an empty buffer, and the
     * byte array goes out as a Socket.IO binary attachment.
     */
    private fun sendPending(t: Tx) {
        val id = t.talkId ?: return
        if (t.pending.size() == 0) return
        val data = t.pending.toByteArray()
        t.pending.reset()
        socket?.emit("ptt:data", JSONObject().put("talkId", id).put("seq", t.seq++).put("data", data))
    }

    /**
     * Must run under `synchronized(t)`. A live talk is flushed and ended. An upload-mode talk is
     * uploaded only if it is at least 200 ms long: 4 frames of 40 ms make 160 ms and are dropped.
     * Any other talk is simply closed.
     */
    internal fun finish(t: Tx) {
        if (t.closed) return
        t.closed = true
        if (!t.upload && t.talkId != null) {
            sendPending(t)
            socket?.emit("ptt:end", JSONObject().put("talkId", t.talkId))
            return
        }
        // feltöltés-módban a teljes felvételt hangüzenetként töltjük fel
        if (!t.upload) return
        val data = t.all.toByteArray()
        if (t.frames * t.frameMs < 200) return
        // The upload runs in the background; its result goes to `saved` or `errors`.
        scope.launch {
            runCatching { repo.api.uploadVoice(t.operationId, targetQuery(t.target), data, repo.isSarGroup(t.operationId), t.codec) }
                .onSuccess { _saved.tryEmit(it) }
                .onFailure { _errors.tryEmit(it.message ?: "Nem sikerült feltölteni a hangüzenetet") }
        }
    }

    // ---- vétel (socket → Codec2 → track) ------------------------------------

    private class Rx(val label: String, codec: Int = 1600) {
        // a küldő által bejelentett kodek-mód; ha nem tölthető be, nincs dekóder
        val decoder = runCatching { Codec2(Codec2.modeOf(codec)) }.getOrNull()
    }
    /**
     * Keyed by `talkId` and guarded by `synchronized(rx)`; each entry's decoder must be closed
     * when the entry is removed.
     */
    private val rx = mutableMapOf<String, Rx>()
    /**
     * A repeated start for the same `talkId` closes the old decoder before replacing it. A missing
     * `codec` field defaults to 1600.
     */
    private fun onRemoteStart(d: JSONObject) {
        val talkId = d.optString("talkId").ifBlank { return }
        if (!inSelectedGroup(d.optLong("operationId", 0))) return
        val from = d.optJSONObject("from")?.optString("name").orEmpty().ifBlank { "Valaki" }
        val label = if (d.optBoolean("private")) "$from (privát)" else from
        synchronized(rx) {
            rx.remove(talkId)?.decoder?.close()
            rx[talkId] = Rx(label, d.optInt("codec", 1600))
        }
        _state.update { it.copy(incoming = label) }
        beep(ToneGenerator.TONE_PROP_BEEP2)
        player.send(Play.Start(talkId))
    }

    /**
     * Decoding under the `rx` lock keeps `onRemoteEnd` from closing the decoder mid-use; data for
     * unknown talks, non-binary data and failed decodes are dropped.
     */
    private fun onRemoteData(d: JSONObject) {
        val talkId = d.optString("talkId")
        val bytes = d.opt("data") as? ByteArray ?: return
        val pcm = synchronized(rx) {
            val dec = rx[talkId]?.decoder ?: return
            runCatching { dec.decodeAll(bytes) }.getOrNull()
        } ?: return
        player.send(Play.Pcm(talkId, pcm))
    }

    /**
     * `End` is queued even for an unknown talk, which at worst just clears the buffered marker in
     * the play loop.
     */
    private fun onRemoteEnd(talkId: String) {
        synchronized(rx) { rx.remove(talkId)?.decoder?.close() }
        player.send(Play.End(talkId))
    }

    /** Szerver által mentett hangüzenet: továbbadjuk, és ha a kiválasztott
     *  csoporté, lejátsszuk. */
    private fun onRemoteClip(clip: VoiceClip) {
        // Every clip is announced, but only clips of the selected group, or with no operation, are
        // played; playback errors are swallowed.
        _saved.tryEmit(clip)

        if (!inSelectedGroup(clip.operationId)) return
        scope.launch {
            runCatching { playClip(clip.id, clip.fromName.orEmpty(), live = true, codec = clip.codec) }
        }
    }

    /** Hangüzenet lejátszása a közös lejátszó-soron, az élő adásokkal sorban.
     *  `live` esetén jelzőhang szól előtte. */
    suspend fun playClip(id: Long, label: String, live: Boolean = false,
                         codec: Int = 1600) {
        // Decodes the whole clip at once. The `nanoTime` suffix keeps each playback's talkId
        // unique, so every replay gets its own jitter wait, and the three events queue up behind
        // any live audio.
        val bytes = repo.api.voiceData(id)
        // a megadott kodek-móddal dekódolunk
        val pcm = Codec2(Codec2.modeOf(codec)).use { it.decodeAll(bytes) }
        val talkId = "clip-$id-${System.nanoTime()}"
        _state.update { it.copy(incoming = label) }
        if (live) beep(ToneGenerator.TONE_PROP_BEEP2)
        player.send(Play.Start(talkId))
        player.send(Play.Pcm(talkId, pcm))
        player.send(Play.End(talkId))
    }

    private sealed interface Play {
        val talkId: String
        data class Start(override val talkId: String) : Play
        data class Pcm(override val talkId: String, val pcm: ShortArray) : Play
        data class End(override val talkId: String) : Play
    }
    /**
     * Unbounded, so `trySend` never fails for lack of room.
     */
    private val playQueue = Channel<Play>(Channel.UNLIMITED)

    private inner class Player {
        fun send(p: Play) {
            playQueue.trySend(p)
        }
    }
    private val player = Player()

    /**
     * Placed after `playQueue` and `player` so that both are initialised before the loop starts;
     * the loop runs until `scope` is cancelled.
     */
    init {
        scope.launch(Dispatchers.IO) { playLoop() }
    }

    /**
     * One AudioTrack is shared by all talks. `buffered` holds the talks that have already had
     * their jitter wait.
     */
    private suspend fun playLoop() {
        val buffered = mutableSetOf<String>()
        var track: AudioTrack? = null
        while (scope.isActive) {
            // After 5 s without events, the track is released and is recreated on the next audio.
            val ev = withTimeoutOrNull(5_000) { playQueue.receive() }
            if (ev == null) {
                track?.let { runCatching { it.stop() }; it.release() }
                track = null
                continue
            }
            when (ev) {
                is Play.Start -> buffered.remove(ev.talkId)
                is Play.Pcm -> {
                    // If no track can be created, that audio chunk is dropped.
                    val t = track ?: newTrack().also { track = it } ?: continue
                    // The first chunk of each talk waits 250 ms, during which further chunks
                    // collect in the queue.
                    if (buffered.add(ev.talkId)) delay(JITTER_MS)
                    if (t.playState != AudioTrack.PLAYSTATE_PLAYING) runCatching { t.play() }
                    // In stream mode, `write` blocks until the samples fit in the track buffer,
                    // which paces the loop.
                    t.write(ev.pcm, 0, ev.pcm.size)
                }
                is Play.End -> {
                    buffered.remove(ev.talkId)
                    // The incoming label is cleared only if the queue stays empty for a further
                    // 400 ms, so back-to-back talks keep the banner.
                    if (playQueue.isEmpty) {
                        // kis várakozás, hátha érkezik még valami a sorba
                        delay(400)
                        if (playQueue.isEmpty) _state.update { it.copy(incoming = null) }
                    }
                }
            }
        }
    }

    /**
     * Plays 8 kHz mono 16-bit audio; the buffer is at least 8000 bytes, which is 0.5 s.
     */
    private fun newTrack(): AudioTrack? = runCatching {
        val min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(min, 8000))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
    }.onFailure { Log.w(TAG, "track", it) }.getOrNull()

    /**
     * A 90 ms tone at volume 35; the generator is released 200 ms later, and any failure is
     * ignored.
     */
    private fun beep(tone: Int) {
        runCatching {
            val g = ToneGenerator(AudioManager.STREAM_MUSIC, 35)
            g.startTone(tone, 90)
            scope.launch { delay(200); g.release() }
        }
    }

    /**
     * Returns null on malformed input, which makes callers drop the event.
     */
    private fun parseClip(o: JSONObject) =
        runCatching { json.decodeFromString(VoiceClip.serializer(), o.toString()) }.getOrNull()

    /** Fogadásnál: csak a kiválasztott csoport (vagy operáció nélküli) adásai szólnak. */
    private fun inSelectedGroup(operationId: Long?): Boolean {
        // Events with no operation or a non-positive one always pass; when no group is selected,
        // every other event is rejected.
        if (operationId == null || operationId <= 0L) return true
        val sel = repo.selectedGroup.value ?: return false
        return operationId == sel.id
    }

    /** a ptt:start `to` mezője a célválasztásból */
    private fun targetJson(target: PttTarget): Any = when (target) {
        is PttTarget.All -> "all"
        is PttTarget.Dispatchers -> "dispatchers"
        is PttTarget.Users -> if (target.ids.size == 1) target.ids.first() else JSONArray(target.ids)
        is PttTarget.Team -> "team"
    }

    /** a célválasztás query-formában a hangüzenet-feltöltéshez */
    private fun targetQuery(target: PttTarget): String = when (target) {
        is PttTarget.All -> "all"
        is PttTarget.Dispatchers -> "dispatchers"
        is PttTarget.Users -> target.ids.joinToString(",")
        is PttTarget.Team -> "team"
    }

    companion object {
        private const val TAG = "Walkie"
        /** chunk-batch (ms) */
        const val BATCH_MS = 400
        /** lejátszás előpuffer a jitter ellen. */
        const val JITTER_MS = 250L
        /**
         * At 40 ms frames this cap is 3000 frames.
         */
        const val MAX_MS = 120_000 // ~2 perces adás-plafon
        /**
         * Tolerates unknown fields, and with `explicitNulls` off a missing nullable field decodes
         * as null.
         */
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
