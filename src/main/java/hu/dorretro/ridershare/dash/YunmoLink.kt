/*
 * Streams H.264 video from a host-supplied encoder to a dash unit over one TCP connection, and
 * reads the unit's replies on the same connection. connect() must succeed before run(). run()
 * starts the receive thread, asks for the canvas size and waits up to 5 s on a latch that the
 * receive thread releases, then connects the encoder's sink to onFrame. Sending is throttled by an
 * in-flight counter that the sender raises in waitWindow and that state acks from the receive
 * thread reset. stop() or the end of the connection sets stopped, detaches the sink and closes the
 * socket.
 */
package hu.dorretro.ridershare.dash

import android.content.Context
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Yunmo kapcsolat, TCP/8200.
 *
 * Keret: szinkron `FE FE FE FE` + parancsbájt + 2 bájtos hossz (felső, alsó bájt) + hossz-ellenőrző bájt
 * (a két hosszbájt összege) + payload + 1 bájtos összeg (parancs, fejléc és payload bájtjaiból).
 */
class YunmoLink(
    private val context: Context,
    private val link: DashLink,
    private val dashIp: Inet4Address,
    private val host: PxcSession.Host,
    private val onClosed: (YunmoLink) -> Unit
) {
    /**
     * Set only by a successful connect(); while out is null, send throws IOException.
     */
    private var socket: Socket? = null
    private var out: OutputStream? = null
    /**
     * One-way flag, set by stop() or close() and never cleared, so an instance cannot be restarted
     * after it closes.
     */
    @Volatile private var stopped = false

    // Kimeneti ablak: legfeljebb INFLIGHT keret mehet ki nyugta nélkül, utána a küldő vár;
    // ha AWAIT_MS alatt sem jön nyugta, a számláló nullázódik.
    private val ackLock = ReentrantLock()
    private val ackCond = ackLock.newCondition()
    /**
     * Guarded by ackLock; counts video frames sent since the last ack or the last timeout reset.
     */
    private var inFlight = 0
    /**
     * Set by the first state-0 ack; until then the keyframe thread sends no requests.
     */
    @Volatile private var firstAck = false

    /**
     * Counted down once, by the first size reply that passes the range check; run() waits on it.
     */
    private val canvasLatch = CountDownLatch(1)
    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set

    @Volatile private var encoder: VideoEncoder? = null
    /**
     * Reset in run(), so onFrame sends the codec config before the first frame of each encoder
     * setup.
     */
    @Volatile private var configSent = false   // a codec-konfig már kiment

    @Volatile var paused = false
        private set
    @Volatile var lastSentAt = 0L
        private set

    fun connect(): Boolean {
        return try {
            val s = DashNet.socket(context, link)
            // A failed connect closes the socket before the failure goes on.
            runCatching { s.connect(InetSocketAddress(dashIp, PORT), 5000) }.onFailure { s.close(); throw it }
            s.tcpNoDelay = true
            // Zero means reads block with no time limit, so the receive loop ends only on end of
            // stream or a socket error, including the one caused by close().
            s.soTimeout = 0
            socket = s
            out = s.outputStream
            true
        } catch (e: VpnBlockedException) {
            throw e
        } catch (e: Exception) {
            DashLog.d(TAG, "Yunmo kapcsolódás sikertelen: ${e.message}")
            false
        }
    }

    /** Vászonméret lekérdezése, kódoló indítása, kulcskocka-kérő segédszál indítása. */
    fun run(): Boolean {
        thread(name = "dash-yunmo-rx") { receiveLoop() }
        // méret-lekérdezés, majd legfeljebb 5 mp várakozás a válaszra
        try {
            send(simple(CMD_QUERY_SIZE, byteArrayOf(0x01, 0x00, 0x01)))
            // The await result is ignored: on timeout the 800x480 fallback is used; the catch
            // covers a failed send.
            canvasLatch.await(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            close()
            return false
        }
        // Here stopped means the receive thread ended or close() ran during the wait.
        if (stopped) return false
        var w = if (width > 0) width else ENV_FALLBACK_W
        var h = if (height > 0) height else ENV_FALLBACK_H
        // Clearing the lowest bit rounds odd sizes down, e.g. 801 becomes 800.
        w = w and -2   // páros méretre kerekítés
        h = h and -2
        width = w; height = h
        val enc = host.prepareEncoder(w, h, DashProfile.YUNMO.video) ?: return false.also { close() }
        encoder = enc
        configSent = false
        // From here onFrame gets each encoded frame until stop() or close() sets the sink to null.
        enc.sink = { frame, key -> onFrame(frame, key) }
        enc.restartAtKeyframe()
        lastSentAt = System.currentTimeMillis()
        // másodpercenkénti kulcskocka-kérés az első nyugta után, szünet alatt nem
        thread(name = "dash-yunmo-idr") {
            while (!stopped) {
                try { Thread.sleep(1000) } catch (e: InterruptedException) { break }
                // The thread checks stopped about once a second, so it ends within a second after
                // the link stops.
                if (firstAck && !paused) encoder?.requestKeyframe()
            }
        }
        return true
    }

    fun stop() {
        // A repeated call does nothing.
        if (stopped) return
        stopped = true
        encoder?.sink = null   // frame-sink ürít, nem stop()
        try {
            // State bytes 3 and then 5 are sent before closing; failures are ignored because the
            // connection may already be gone.
            send(simple(CMD_STATE, byteArrayOf(0x03)))
            send(simple(CMD_STATE, byteArrayOf(0x05)))
        } catch (e: Throwable) {}
        close()
    }

    private fun close() {
        stopped = true
        encoder?.sink = null
        try { socket?.close() } catch (e: Throwable) {}
        // Wakes a sender blocked in waitWindow so that it sees stopped and returns.
        ackLock.withLock { ackCond.signalAll() }   // az esetlegesen ablakra váró küldő szál elengedése
    }

    private fun send(data: ByteArray) {
        val o = out ?: throw IOException("nincs kapcsolat")
        // Locking on the stream keeps frames written from different threads from mixing their
        // bytes.
        synchronized(o) { o.write(data); o.flush() }
    }

    private fun onFrame(frame: ByteArray, key: Boolean) {
        if (stopped || paused) return
        val enc = encoder ?: return
        val cfg = enc.codecConfig ?: return
        try {
            if (!configSent) {
                send(mediaFrame(cfg))   // codec-konfig egyszer
                configSent = true
                if (!key) {
                    // nem kulcskockával indulna: kulcskockát kérünk, ez a kocka kimarad
                    enc.requestKeyframe()
                    return
                }
            }
            // The codec config is put back only in front of keyframes, so each keyframe carries it
            // and other frames do not.
            val body = VideoEncoder.stripParamSets(frame)
            if (body.isEmpty()) return
            // kulcskocka elé a codec-konfig kerül
            val au = if (key) cfg + body else body
            // May block for up to AWAIT_MS; stopped is checked again because close() also wakes
            // this wait.
            waitWindow()
            if (stopped) return
            send(mediaFrame(au))
            lastSentAt = System.currentTimeMillis()
        } catch (e: IOException) {
            DashLog.i(TAG, "Yunmo küldés hiba: ${e.message}")
            // Closing the socket also makes the blocked read fail, so the receive thread ends and
            // calls onClosed.
            close()
        }
    }

    /** Ablak: legfeljebb INFLIGHT nyugtázatlan keret, legfeljebb AWAIT_MS várakozás. */
    private fun waitWindow() {
        ackLock.withLock {
            var nanos = TimeUnit.MILLISECONDS.toNanos(AWAIT_MS)
            // Example with INFLIGHT 2: the third frame waits here until an ack resets inFlight to
            // 0, and is then counted as 1.
            while (inFlight >= INFLIGHT && nanos > 0 && !stopped) {
                nanos = ackCond.awaitNanos(nanos)
            }
            // If 2000 ms pass with no ack, the counter is reset and the frame is sent anyway, so a
            // lost ack does not stall the video.
            if (nanos <= 0) inFlight = 0   // lejárt a várakozás: a számláló nullázása
            inFlight++
        }
    }

    private fun receiveLoop() {
        val input = try { socket?.getInputStream() ?: return } catch (e: IOException) { return }
        // buf keeps the unparsed bytes at its front, and used is how many there are.
        var buf = ByteArray(16384)
        var used = 0
        val tmp = ByteArray(8192)
        try {
            while (!stopped) {
                val n = input.read(tmp)
                if (n < 0) break
                // Example: used 16000 and n 8192 give max(32768, 24192), so buf grows to 32768.
                if (used + n > buf.size) buf = Arrays.copyOf(buf, maxOf(buf.size * 2, used + n))
                System.arraycopy(tmp, 0, buf, used, n)
                used += n
                used = parse(buf, used)
            }
        } catch (e: IOException) {
            if (!stopped) DashLog.i(TAG, "Yunmo kapcsolat vége: ${e.message}")
        }
        close()
        onClosed(this)
    }

    /** Kinyeri az egész kereteket, visszaadja a maradék hosszát. */
    private fun parse(b: ByteArray, length: Int): Int {
        var u = length
        // Shifts the remaining bytes n places to the left.
        fun drop(n: Int) { System.arraycopy(b, n, b, 0, u - n); u -= n }
        while (true) {
            var slides = 0
            // a szinkronig lépkedünk; ötödik FE bájt esetén a szinkron még eggyel odébb kezdődik
            while (u >= 5 && (!isSync(b) || b[4] == 0xFE.toByte())) {
                drop(1); if (++slides > 4096) throw IOException("Yunmo: nincs szinkron")
            }
            // Fewer than 8 bytes cannot hold a header, so they are kept for the next read.
            if (u < 8) return u
            val cmd = b[4].toInt() and 0xFF
            val hBE = b[5].toInt() and 0xFF
            val hLE = b[6].toInt() and 0xFF
            val lc = b[7].toInt() and 0xFF
            // High byte first: 0x01, 0x02 gives a payload of 258 bytes.
            val p = (hBE shl 8) or hLE
            // A bad check byte or a length over 10240 marks a false sync; one byte is dropped and
            // the search starts again.
            if (lc != (hBE + hLE and 0xFF) || p > 10240) { drop(1); continue }
            // An incomplete frame stays in the buffer until more bytes arrive.
            if (u < 8 + p + 1) return u
            // The low 8 bits of the sum of the command, both length bytes, the check byte and the
            // payload must equal the trailing byte.
            var s = cmd + hBE + hLE + lc
            for (i in 0 until p) s += b[8 + i].toInt() and 0xFF
            if ((s and 0xFF) != (b[8 + p].toInt() and 0xFF)) { drop(1); continue }
            val payload = b.copyOfRange(8, 8 + p)
            // The frame is removed from the buffer before handle runs; handle gets a copy of the
            // payload.
            drop(8 + p + 1)
            handle(cmd, payload)
        }
    }

    private fun isSync(b: ByteArray) = b[0] == 0xFE.toByte() && b[1] == 0xFE.toByte() &&
        b[2] == 0xFE.toByte() && b[3] == 0xFE.toByte()

    private fun handle(cmd: Int, p: ByteArray) {
        when (cmd) {
            CMD_SIZE_A, CMD_SIZE_B -> {
                // a vászonméretet csak a még várt első válasz állítja be
                val freshOk = cmd == CMD_SIZE_A || canvasLatch.count > 0
                if (p.size >= 8 && freshOk) {
                    // Both values are big-endian, from payload bytes 4-5 and 6-7: 03 20 01 E0
                    // gives 800x480.
                    val w = ((p[4].toInt() and 0xFF) shl 8) or (p[5].toInt() and 0xFF)
                    val h = ((p[6].toInt() and 0xFF) shl 8) or (p[7].toInt() and 0xFF)
                    if (w in 16..4096 && h in 16..4096 && canvasLatch.count > 0) {
                        width = w; height = h
                        DashLog.i(TAG, "Yunmo vászon: ${w}x${h}")
                        canvasLatch.countDown()
                    }
                }
            }
            CMD_ERROR -> DashLog.w(TAG, "Yunmo hiba: ${p.joinToString(" ") { "%02x".format(it) }}")
            CMD_STATE -> {   // állapot: 0 = nyugta (törli az ablakot), 6 = folytatás, 5 = szünet
                if (p.isEmpty()) return
                // A state-0 payload shorter than five bytes is not counted as an ack.
                if (p[0].toInt() == 0 && p.size >= 5) {
                    firstAck = true
                    ackLock.withLock { inFlight = 0; ackCond.signalAll() }
                } else if (p[0].toInt() == 0x06) {
                    paused = false
                    // Frames produced during the pause were dropped in onFrame, so the stream
                    // resumes from a new keyframe.
                    encoder?.restartAtKeyframe()
                } else if (p[0].toInt() == 0x05) paused = true
            }
            else -> {}
        }
    }

    companion object {
        private const val TAG = "DashYunmo"
        const val PORT = 8200
        private const val ENV_FALLBACK_W = 800
        private const val ENV_FALLBACK_H = 480
        private const val INFLIGHT = 2
        private const val AWAIT_MS = 2000L

        private const val CMD_STATE = 0xa0
        private const val CMD_SIZE_A = 0x32
        private const val CMD_SIZE_B = 0x33
        private const val CMD_ERROR = 0x34
        private const val CMD_QUERY_SIZE = 0xb0
        private const val CMD_H264 = 0x1d

        /** Vezérlőkeret: szinkron + fejléc + payload + összeg-bájt. */
        fun simple(cmd: Int, payload: ByteArray): ByteArray {
            // Example: simple(0xa0, [03]) gives FE FE FE FE A0 00 01 01 03 A5, because
            // A0+00+01+01+03 = A5.
            val p = payload.size
            val hBE = (p shr 8) and 0xFF
            val hLE = p and 0xFF
            val lc = (hBE + hLE) and 0xFF
            var s = cmd + hBE + hLE + lc
            for (b in payload) s += b.toInt() and 0xFF
            val out = ByteArray(8 + p + 1)
            for (i in 0..3) out[i] = 0xFE.toByte()
            out[4] = cmd.toByte(); out[5] = hBE.toByte(); out[6] = hLE.toByte(); out[7] = lc.toByte()
            System.arraycopy(payload, 0, out, 8, p)
            out[8 + p] = (s and 0xFF).toByte()
            return out
        }

        /** H264-keret: 8 bájtos fejléc, 32 bájtos belső fejléc, majd az AU 32 bájtos határra töltve. */
        fun mediaFrame(au: ByteArray): ByteArray {
            // Example: a 100-byte AU pads to 128, which gives 5 blocks (four of data plus the
            // inner header) and a 168-byte frame. Unlike simple(), the length field counts 32-byte
            // blocks and the frame has no trailing sum byte.
            val padded = (au.size + 31) / 32 * 32
            val blocks = (padded + 32) / 32             // a hossz 32 bájtos blokkokban, belső fejléccel
            val bBE = (blocks shr 8) and 0xFF
            val bLE = blocks and 0xFF
            val lc = (bBE + bLE) and 0xFF
            val out = ByteArray(8 + 32 + padded)
            for (i in 0..3) out[i] = 0xFE.toByte()
            out[4] = CMD_H264.toByte(); out[5] = bBE.toByte(); out[6] = bLE.toByte(); out[7] = lc.toByte()
            // belső fejléc: méret LE, az AU bájtösszegének alsó 16 bitje, flag
            out[8] = au.size.toByte(); out[9] = (au.size shr 8).toByte()
            out[10] = (au.size shr 16).toByte(); out[11] = (au.size shr 24).toByte()
            var s = 0
            for (b in au) s += b.toInt() and 0xFF
            out[12] = s.toByte()
            out[13] = (s shr 8).toByte()
            out[15] = 0x02
            System.arraycopy(au, 0, out, 8 + 32, au.size)
            return out
        }
    }
}
