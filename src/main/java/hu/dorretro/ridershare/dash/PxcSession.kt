package hu.dorretro.ridershare.dash

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * PXC-kapcsolat a kijelzővel: a telefon szerverportokat nyit (10920–10922),
 * meghívja a kijelzőt, majd kiszolgálja a vezérlő- és a média-csatornát.
 * Ha a PXC-út nem válaszol, Yunmo-kijelzővel próbálkozik.
 */
class PxcSession(
    private val context: Context,
    private val link: DashLink,
    private val pairing: DashPairing,
    private val store: DashStore,
    private val host: Host,
) {
    interface Host {
        fun onLinkState(state: LinkState, text: String)
        fun onStreaming(started: Boolean)
        fun onTouch(action: Int, x: Int, y: Int, pointer: Int)
        /** A kijelző vászonmérete ismert → készítse fel az encodert. */
        fun prepareEncoder(width: Int, height: Int, params: VideoParams): VideoEncoder?
        fun currentEncoder(): VideoEncoder?

        /** A kijelző portjait egy másik app foglalja. */
        fun onRivalApp()

        /** A kijelző profilja megváltozott (pl. a ClientInfo alapján). */
        fun onProfile(profile: DashProfile)
    }

    private val servers = mutableListOf<ServerSocket>()
    private val accepted = ConcurrentHashMap.newKeySet<Socket>()
    private val scheduler = Executors.newScheduledThreadPool(3)
    @Volatile private var stopped = false

    /** A kijelző modell-profilja – a ClientInfo alapján. */
    @Volatile var profile: DashProfile = DashProfile.guess(pairing)
        private set

    private val identity by lazy { PhoneIdentity() }

    /** A HUID a ClientInfo-ból. */
    private var huid: String? = null

    /** A legutóbb egyeztetett vászon (16 többszörösére kerekítve). */
    @Volatile private var canvas: Pair<Int, Int>? = null

    /** Csatlakozott már a kijelző (vagy a Yunmo)? Ettől függ, hogy újrahívunk vagy elölről kezdünk. */
    @Volatile private var connectedOnce = false

    /** Felelt-e már igennel a kijelző egy próbára. */
    @Volatile private var everAnswered = false

    /** Az aktív Yunmo-kapcsolat, ha van. */
    @Volatile private var yunmo: YunmoLink? = null

    /** Az utolsó képkocka kiküldésének ideje – a figyelő ebből látja az elakadást. */
    @Volatile private var lastServedAt: Long = 0
    @Volatile var framesServed = 0L
        private set

    fun start() {
        // A portok megnyitása után indul a figyelő és a kezdeti meghívás.
        thread(name = "dash-pxc-start") {
            if (bindServers()) {
                // runCatching is needed because an exception escaping a scheduleWithFixedDelay
                // task would cancel all of its later runs, and the watchdog would stop.
                scheduler.scheduleWithFixedDelay({ runCatching { watchdog() } }, 5, 5, TimeUnit.SECONDS)
                initialInvite()
            }
        }
    }

    fun stop() {
        // Egyszer fusson.
        if (stopped) return
        stopped = true
        // The link is taken and cleared in one step, so onYunmoClosed fails its identity check and
        // does not start a reinvite.
        val y = yunmo.also { yunmo = null }
        // A bezárások blokkolóak lehetnek (socket close / Yunmo stop) – ne a
        // hívó szálon fussanak.
        thread(name = "dash-pxc-stop") {
            y?.stop()
            // The lock matches bindServers, which adds servers under the same monitor.
            synchronized(servers) { servers.forEach { runCatching { it.close() } } }
            accepted.forEach { runCatching { it.close() } }
            accepted.clear()
            // shutdownNow also ends the watchdog and every control channel's heartbeat.
            scheduler.shutdownNow()
        }
    }

    /**
     * Szerverek nyitása: 10922 (vezérlő), 10921 és 10920 (média). Ha bármelyik
     * foglalt, a már megnyitottakat is lezárjuk, és hibát jelzünk.
     */
    private fun bindServers(): Boolean {
        host.onLinkState(LinkState.SEARCHING, "Portok megnyitása…")
        // Binding stops at the first port that fails, after closing the ones already open.
        for (port in listOf(10922, 10921, 10920)) {
            try {
                val server = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(link.phoneIp, port), 50)
                }
                synchronized(servers) { servers += server }
            } catch (e: IOException) {
                DashLog.w(TAG, "A $port port foglalt: ${e.message}")
                synchronized(servers) { servers.forEach { runCatching { it.close() } } }
                host.onRivalApp()
                host.onLinkState(LinkState.ERROR,
                    "A kijelző portjait (10920–10922) egy másik app foglalja – valószínűleg a hivatalos CFMOTO app. Állítsd le, és csatlakozz újra.")
                // A bind failure marks the session stopped, so no later path of this instance
                // reconnects.
                stopped = true
                return false
            }
            // Ha közben leállítottak, nem indítunk fogadó szálakat; a most nyitott portot is lezárjuk.
            if (stopped) { synchronized(servers) { servers.forEach { runCatching { it.close() } } }; return false }
        }

        // Accept threads start only after all three ports are bound.
        synchronized(servers) {
            for (server in servers) {
                thread(name = "dash-accept-${server.localPort}") { acceptLoop(server) }
            }
        }
        return true
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!stopped) {
            val s = try {
                server.accept()
            } catch (e: IOException) {
                // accept throws once stop() closes the server, which ends this thread.
                return
            }
            // A PXC-csatornák rövid csomagokat cserélnek – a Nagle-algoritmus
            // késleltetése csak ront.
            runCatching { s.tcpNoDelay = true; s.soTimeout = 0 }
            accepted += s
            connectedOnce = true
            reinviteAttempt = 0
            errorAt = 0
            // A second channel connecting must not overwrite an active streaming status.
            if (!streaming) host.onLinkState(LinkState.CONNECTED, "A kijelző csatlakozott – kézfogás…")

            val port = server.localPort
            thread(name = "dash-conn-$port") { handle(s, port) }
        }
    }

    private fun handle(s: Socket, port: Int) {
        try {
            if (port == 10922) controlLoop(s) else mediaLoop(s)
        } catch (e: Exception) {
            if (!stopped) DashLog.i(TAG, "Kapcsolat vége ($port): ${e.message}")
        } finally {
            runCatching { s.close() }
            accepted -= s
            // Ha minden csatorna lement, indulhat az újracsatlakozási kísérlet.
            if (!stopped && accepted.isEmpty() && yunmo == null) {
                if (streaming) { streaming = false; host.onStreaming(false) }
                // Before any connection, initialInvite and the watchdog's error rearm handle
                // retries instead.
                if (connectedOnce) reinviteLoop()
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Vezérlő-csatorna
    // ─────────────────────────────────────────────────────────────────

    private fun send(out: OutputStream, cmd: Int, payload: ByteArray = ByteArray(0)) {
        Pxc.writeAll(out, Pxc.controlFrame(cmd, payload))
    }

    private fun controlLoop(s: Socket) {
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        val out = s.getOutputStream()

        // A szívverés az első kézfogás-parancs után indul, 2 mp-enként; ha a
        // küldés nem sikerül, a kapcsolatot lezárjuk.
        var heartbeat: ScheduledFuture<*>? = null

        try {
            while (!stopped) {
                val f = Pxc.readControl(input)
                when (f.cmd) {
                    0x10000, 0x20000, 0x30000, 0x40000 -> {
                        send(out, f.cmd + 1)
                        // One heartbeat per control connection. A failed send closes the socket,
                        // so readControl throws and the loop ends.
                        if (heartbeat == null) {
                            heartbeat = scheduler.scheduleWithFixedDelay({
                                try { send(out, 0x70000000) } catch (e: Exception) { runCatching { s.close() } }
                            }, 2, 2, TimeUnit.SECONDS)
                        }
                    }
                    0x10010 -> onClientInfo(out, f)
                    0x103E0 -> {
                        send(out, f.cmd + 1)
                        // Malformed JSON gives an empty sn, and the check result is still sent.
                        val sn = runCatching { JSONObject(f.text).optString("sn") }.getOrDefault("")
                        send(out, 0x201C0, Pxc.checkSnResult(sn))
                    }
                    0x10450 -> send(out, f.cmd + 1)
                    0x10600 -> send(out, f.cmd + 1, DashClock.timeSyncReply(f.payload))
                    0x70000000 -> send(out, 0x70000001)
                    else -> {
                        // Páros parancs = kérés: a cmd+1 választ akkor is megadjuk,
                        // ha a tartalmát nem értjük.
                        if (f.cmd and 1 == 0) send(out, f.cmd + 1)
                        DashLog.d(TAG, "Vezérlő parancs ${Pxc.hex(f.cmd)} (${f.payload.size} bájt)")
                    }
                }
            }
        } finally {
            // cancel(false) does not interrupt a heartbeat send already in progress.
            heartbeat?.cancel(false)
        }
    }

    /**
     * A kijelző bemondja, ki ő. Ebből állítjuk be a profilt, és a telefon
     * adataival válaszolunk.
     */
    private fun onClientInfo(out: OutputStream, f: Pxc.ControlFrame) {
        // Invalid JSON is treated as an empty object, so the profile comes from defaults.
        val info = runCatching { JSONObject(f.text) }.getOrDefault(JSONObject())

        // A kijelzők egy része kis h-val küldi a kulcsot, ezért mindkettőt fogadjuk.
        huid = info.optString("HUID").ifEmpty { info.optString("huid") }.ifEmpty { null }

        val p = DashProfile.fromClientInfo(info, pairing, isWide())
        profile = p
        host.onProfile(p)
        DashLog.i(TAG, "Kijelző: ${p.name} (HUID ${huid ?: "?"}, sdk ${info.optString("sdkVersion")})")

        send(out, 0x10011, identity.clientInfo(huid, p.supportFunction, p.touch))
    }

    /** A legutóbb ismert vászon panoráma-e (szélesség ≥ 1,5 × magasság). */
    private fun isWide(): Boolean {
        // Example: 800×600 is not wide, since 800 < 900.
        val c = canvas ?: store.canvas(pairing.ssid) ?: return false
        return c.first >= c.second * 1.5
    }

    // ─────────────────────────────────────────────────────────────────
    // Média-csatorna
    // ─────────────────────────────────────────────────────────────────

    /** A média-csatorna válaszai a cmd+1 parancskóddal mennek. */
    private fun reply(out: OutputStream, cmd: Int, body: ByteArray = ByteArray(0)) {
        Pxc.writeAll(out, Pxc.mediaReply(cmd, body))
    }

    private fun mediaLoop(s: Socket) {
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        val out = s.getOutputStream()

        while (!stopped) {
            val frame = Pxc.readMedia(input)
            when (frame.cmd) {
                // Kézfogás: vászonméret, fps, kódoló.
                0x10 -> onConfig(out, frame.body)

                0x20 -> onTouch(frame.body)

                // Két little-endian int: 3 és 1.
                0x30 -> reply(out, frame.cmd + 1, le(3, 1))

                0x40 -> reply(out, frame.cmd + 1)

                0x60 -> reply(out, frame.cmd + 1, "{\"state\":0}".toByteArray())

                // A képfolyam indítása: mindig kulcskockával kezdünk.
                0x70 -> {
                    ensureEncoder()?.restartAtKeyframe()
                    reply(out, frame.cmd + 1)
                    markStreaming()
                }

                0x72 -> serveFrame(out)

                0x80 -> reply(out, frame.cmd + 1)

                else -> DashLog.d(TAG, "Ismeretlen média kérés ${frame.cmd} (${frame.body.size} bájt)")
            }
        }
    }

    /** Int-ek little-endian bájtsorként. */
    private fun le(vararg ints: Int): ByteArray {
        // le(3, 1) gives 03 00 00 00 01 00 00 00.
        val b = ByteBuffer.allocate(ints.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in ints) b.putInt(i)
        return b.array()
    }

    /**
     * A kézfogásra válaszolunk a kódolóval és a 16 többszörösére kerekített
     * vászonmérettel, majd felkészítjük az encodert.
     */
    private fun onConfig(out: OutputStream, body: ByteArray) {
        val b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
        // Width and height are read as unsigned 16-bit values. A body shorter than 4 bytes yields
        // 0, which still gets a reply but stops at the size check below.
        val askedW = if (body.size >= 2) b.getShort(0).toInt() and 0xffff else 0
        val askedH = if (body.size >= 4) b.getShort(2).toInt() and 0xffff else 0

        // Ismert profilnál a kijelző saját méretét használjuk, nem a kértet.
        val (w, h) = profile.canvas ?: (askedW to askedH)
        if (profile.canvas != null && (askedW != w || askedH != h)) {
            DashLog.i(TAG, "A kijelző ${askedW}x$askedH vásznat kért – a(z) ${profile.name} valódi mérete ${w}x$h")
        }

        val fps = if (body.size >= 8) b.getInt(4) else 0
        val encType = if (body.size >= 12) b.getInt(8) else 2
        val extend: Byte = if (body.size >= 30) body[29] else 0

        // Masking with 65520 clears the low four bits, rounding down to a multiple of 16 within 16
        // bits. For example, 854×480 becomes 848×480.
        val encW = w and 65520
        val encH = h and 65520

        // The answer is 9 bytes: a 4-byte encoder type, two 2-byte sizes and the extend byte. An
        // encoder type of 0 is answered as 2.
        val answer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(if (encType == 0) 2 else encType)
            .putShort(encW.toShort())
            .putShort(encH.toShort())
            .put(extend)
            .array()
        reply(out, 0x11, answer)
        DashLog.i(TAG, "Vászon: ${w}x$h → ${encW}x$encH, $fps fps, kódoló $encType")

        // The reply has already gone out at this point. A canvas under 16 in either direction is
        // neither stored nor used to prepare an encoder.
        if (encW < 16 || encH < 16) return
        canvas = encW to encH
        store.setCanvas(pairing.ssid, encW, encH)
        // Panoráma vászon ennél a profilnál: a 800MT-profilra váltunk.
        if (profile.insetTop == 22 && isWide()) {
            profile = profile.copy(name = "CFMOTO 800MT", insetTop = 0)
            host.onProfile(profile)
        }
        // A kijelző által kért fps-t csak akkor vesszük át, ha kisebb a profilénál.
        var video = profile.video
        // The asked fps is only taken if it is at least 5 and below the profile's fps. With a
        // profile of 30, an ask of 25 gives 25, while 0 or 30 keeps 30.
        if (fps in 5..<video.fps) {
            video = video.copy(fps = fps)
        }
        host.prepareEncoder(encW, encH, video)
    }

    /** Az aktuális encoder, vagy egy új az ismert (végső esetben 800×480-as) vászonra. */
    private fun ensureEncoder(): VideoEncoder? {
        host.currentEncoder()?.let { return it }
        // Fallback order: this session's canvas, then the profile's, then the one stored for this
        // SSID, then 800×480.
        val (w, h) = canvas ?: profile.canvas ?: store.canvas(pairing.ssid) ?: (800 to 480)
        return host.prepareEncoder(w, h, profile.video)
    }

    @Volatile private var streaming = false

    /** A képfolyam indulásának jelzése a host felé. */
    private fun markStreaming() {
        lastServedAt = System.currentTimeMillis()
        if (!streaming) {
            streaming = true
            host.onStreaming(true)
        }
        val c = canvas
        val res = if (c != null) " (${c.first}×${c.second})" else ""
        host.onLinkState(LinkState.STREAMING, "Kép küldése$res")
    }

    private fun serveFrame(out: OutputStream) {
        val enc = host.currentEncoder() ?: ensureEncoder() ?: return
        // If no frame arrives within 1500 ms, nothing is written for this request.
        val frame = enc.poll(1500L) ?: return
        Pxc.writeAll(out, Pxc.videoFrame(frame))
        lastServedAt = System.currentTimeMillis()
        framesServed++
    }

    /** Érintés: művelet (1–3) és három 16 bites little-endian érték. */
    private fun onTouch(body: ByteArray) {
        // Four 16-bit fields are needed. A shorter body, or an action outside 1–3, is dropped.
        if (body.size < 8) return
        val b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
        val action = b.getShort(0).toInt() and 0xffff
        if (action !in 1..3) return
        host.onTouch(
            action,
            b.getShort(2).toInt() and 0xffff,
            b.getShort(4).toInt() and 0xffff,
            b.getShort(6).toInt() and 0xffff,
        )
    }

    private var lastForcedAt = 0L

    // ─────────────────────────────────────────────────────────────────
    // Újracsatlakozás
    // ─────────────────────────────────────────────────────────────────

    /**
     * Megszakadt kapcsolat után újra meghívja a kijelzőt, egyre hosszabb
     * szünetekkel, legfeljebb [MAX_REINVITES]-szer.
     */
    private fun reinviteLoop() {
        // The same flag guards initialInvite, so at most one invite or reinvite thread runs at a
        // time.
        if (!inviting.compareAndSet(false, true)) return
        thread(name = "dash-reinvite") {
            try {
                while (!stopped && accepted.isEmpty() && yunmo == null) {
                    // The counter is reset when a channel is accepted and when the watchdog
                    // rearms. Going past MAX_REINVITES sets errorAt through fail().
                    val n = ++reinviteAttempt
                    if (n > MAX_REINVITES) {
                        fail("A kijelző nem csatlakozik vissza. Később magától újrapróbálom.")
                        break
                    }
                    host.onLinkState(LinkState.RECONNECTING,
                        "Kapcsolat megszakadt – újrahívás ($n/$MAX_REINVITES)…")
                    // Egyre hosszabb várakozás, legfeljebb 4 mp.
                    Thread.sleep(minOf(500L + n * 500L, 4_000L))
                    if (stopped || accepted.isNotEmpty()) break

                    val gw = link.dashIp
                    // NSD is only tried when there is no dash address or both probes on 10930
                    // failed.
                    val found = (gw != null && probeTimes(gw, 10930, 2)) ||
                        nsdProbe(2, retry = false)

                    // PXC-n csend: Yunmo-kijelzővel próbálkozunk.
                    if (!found && tryYunmo()) break
                    Thread.sleep(2500)
                }
            } catch (e: VpnBlockedException) {
                fail(VPN_TEXT)
            } catch (e: InterruptedException) {
            } finally {
                // The flag is cleared on every exit, so the watchdog or handle() can start a new
                // loop later.
                inviting.set(false)
            }
        }
    }

    private fun fail(text: String) {
        // A figyelő ebből 30 mp után újraindít.
        errorAt = System.currentTimeMillis()
        host.onLinkState(LinkState.ERROR, text)
    }

    // ─────────────────────────────────────────────────────────────────
    // Meghívás
    // ─────────────────────────────────────────────────────────────────

    /** Próba-keretet küld a címre; igaz, ha a kijelző igennel felel. */
    private fun probe(addr: InetAddress, port: Int): Boolean = try {
        DashNet.socket(context, link).use { s ->
            s.connect(InetSocketAddress(addr, port), 3_000)
            s.soTimeout = 5_000
            s.tcpNoDelay = true
            val out = s.getOutputStream()
            Pxc.writeAll(out, Pxc.controlFrame(0x70000010, Pxc.probePayload()))

            val answer = Pxc.readControl(DataInputStream(s.getInputStream()))
            // Both the reply code and a "true" in the text are required. Any other answer, or a
            // timeout, counts as no.
            val ok = answer.cmd == 0x70000011 && answer.text.contains("true")
            DashLog.i(TAG, "Próba ${addr.hostAddress}:$port → ${Pxc.hex(answer.cmd)} ${answer.text}")
            if (ok) everAnswered = true
            ok
        }
    } catch (e: VpnBlockedException) {
        // This is rethrown rather than counted as a failed probe, so the whole invite chain stops
        // and shows VPN_TEXT.
        throw e
    } catch (e: Exception) {
        DashLog.d(TAG, "Próba ${addr.hostAddress}:$port sikertelen: ${e.message}")
        false
    }

    /** `times` próbálkozás, növekvő szünettel. */
    private fun probeTimes(addr: InetAddress, port: Int, times: Int): Boolean {
        for (i in 1..times) {
            if (stopped) return false
            if (probe(addr, port)) return true
            // The pauses grow as 750 ms, 1500 ms and so on. There is no pause after the last try.
            if (i < times) Thread.sleep(i * 750L)
        }
        return false
    }

    /** NSD-vel keres és próbál, opcionálisan egy újrakereséssel. */
    private fun nsdProbe(times: Int, retry: Boolean): Boolean {
        // With retry there are two NSD rounds. A round that finds nothing moves straight to the
        // next one.
        for (round in 0..(if (retry) 1 else 0)) {
            if (stopped) return false
            val ep = DashNet.nsd(context, link) ?: continue
            DashLog.i(TAG, "NSD: ${ep.address?.hostAddress}:${ep.port}")
            if (probeTimes(ep.address, ep.port, times)) return true
        }
        return false
    }

    private val inviting = AtomicBoolean(false)
    @Volatile private var errorAt = 0L

    /** Az induló meghívás; ha a kijelző felelt, a visszahívását várjuk. */
    private fun initialInvite() {
        if (!inviting.compareAndSet(false, true)) return
        var awaitCallback = false
        try { awaitCallback = inviteChain() }
        catch (e: VpnBlockedException) { fail(VPN_TEXT) }
        catch (e: InterruptedException) {}
        finally { inviting.set(false) }
        // This runs after the inviting flag is cleared, so the reinviteLoop that waitCallback may
        // start can take the flag.
        if (awaitCallback) waitCallback()
    }

    private fun inviteChain(): Boolean {
        host.onLinkState(LinkState.SEARCHING, "A kijelző keresése (EasyConnect)…")
        val gw = link.dashIp

        // 1. Az NSD-vel felderített cím.
        if (nsdProbe(3, retry = true)) return true

        if (gw != null) {
            // 2. A kijelző címén a 10930-as port.
            if (probeTimes(gw, 10930, 5)) return true
            if (stopped) return false

            // 3. A 10915–10935 sáv nyitott portjai, a 10930 elöl.
            host.onLinkState(LinkState.SEARCHING, "A kijelző keresése (port-pásztázás)…")
            val open = DashNet.openPorts(context, link, gw, (10915..10935).toList(), 350)
                .sortedBy { if (it == 10930) 0 else 1 }
            for (p in open) {
                if (probeTimes(gw, p, 2)) return true
            }

            // The YunmoLink is only tried if no probe in this session has ever answered yes.
            if (!everAnswered) {
                // Returning false keeps initialInvite from waiting for a callback that will not
                // come.
                if (tryYunmo()) return false   // már folyik a kép
            }
        }

        if (!stopped) fail("A kijelző nem válaszol. Nyisd meg rajta a telefon kapcsolat (MotoPlay / EasyConnect) képernyőt.")
        return false
    }

    /** Hány újrahívást próbáltunk egymás után. */
    @Volatile private var reinviteAttempt = 0

    private fun waitCallback() {
        host.onLinkState(LinkState.SEARCHING, "A kijelző válaszolt – visszahívásra várok…")
        try {
            Thread.sleep(2500)
        } catch (e: InterruptedException) {
            return
        }
        // Ha 2,5 mp alatt sem hívott vissza, újrahívással próbálkozunk.
        if (!stopped && accepted.isEmpty() && yunmo == null) {
            // This is marked as connected so that both reinviteLoop and the watchdog take the
            // reconnect path from now on.
            connectedOnce = true
            reinviteLoop()
        }
    }

    companion object {
        private const val TAG = "DashPxc"
        private const val STALL_MS = 8_000L
        private const val MAX_REINVITES = 20
        private const val FORCE_GAP_MS = 20_000L   // két kényszerített újracsatlakozás között legalább ennyi
        private const val REARM_MS = 30_000L

        private const val VPN_TEXT = "Egy mindig bekapcsolt VPN („VPN nélküli kapcsolatok blokkolása”) tiltja a kijelző elérését. Kapcsold ki a VPN-t."
    }

    /** Yunmo-kijelző keresése a kijelző címén; igaz, ha a kapcsolat létrejött. */
    private fun tryYunmo(): Boolean {
        val gw = link.dashIp ?: return false
        if (stopped) return false
        host.onLinkState(LinkState.SEARCHING, "Yunmo kijelző keresése (8200)…")
        val y = YunmoLink(context, link, gw, host) { onYunmoClosed(it) }
        if (!y.connect()) return false

        yunmo = y
        connectedOnce = true
        profile = DashProfile.YUNMO
        host.onProfile(profile)
        host.onLinkState(LinkState.CONNECTED, "Yunmo kijelző csatlakozva")
        thread(name = "dash-yunmo") {
            if (y.run()) {
                streaming = true
                host.onStreaming(true)
                host.onLinkState(LinkState.STREAMING, "Kép küldése (Yunmo, ${y.width}×${y.height})")
            }
        }
        return true
    }

    private fun onYunmoClosed(y: YunmoLink) {
        // Closes from a replaced or already-cleared link are ignored.
        if (yunmo !== y) return
        yunmo = null
        if (streaming) { streaming = false; host.onStreaming(false) }
        if (!stopped) reinviteLoop()
    }

    /**
     * A képfolyam figyelője. Ha streamelés közben egy ideje nem ment ki
     * képkocka, lezárja a kapcsolatot; hiba után [REARM_MS] elteltével
     * újraindítja a meghívást.
     */
    private fun watchdog() {
        if (stopped) return
        val now = System.currentTimeMillis()
        // Yunmo esetén annak utolsó küldését figyeljük.
        val y = yunmo
        val last = y?.lastSentAt ?: lastServedAt
        // A reconnect is forced only while streaming, after more than 8 s without a send, at least
        // 20 s after the last forced one, and not while the YunmoLink is paused. Closing the
        // sockets lets handle() start the reinvite.
        if (streaming && now - last > STALL_MS && now - lastForcedAt > FORCE_GAP_MS && y?.paused != true) {
            lastForcedAt = now
            DashLog.w(TAG, "A képküldés ${now - last} ms óta áll – újracsatlakozás")
            host.onLinkState(LinkState.RECONNECTING, "A kép elakadt – újracsatlakozás…")
            if (y != null) y.stop() else accepted.forEach { runCatching { it.close() } }
        }
        // Hibából újrapróba.
        val err = errorAt
        // After 30 s in the error state, the counters are reset and the matching invite path
        // starts again.
        if (err > 0 && now - err > REARM_MS && !inviting.get() && accepted.isEmpty() && yunmo == null) {
            errorAt = 0; reinviteAttempt = 0
            if (connectedOnce) reinviteLoop() else thread(name = "dash-invite") { initialInvite() }
        } else if (err == 0L && connectedOnce && !inviting.get() && accepted.isEmpty() && yunmo == null) {
            reinviteLoop()
        }
    }

}
