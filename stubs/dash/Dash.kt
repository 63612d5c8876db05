/*
 * Stand-in for a motorcycle dashboard, a device that can't be had here. It lives on 127.0.0.2 and
 * speaks to the phone on 127.0.0.1 only: Yunmo on TCP 8200 (sync FE FE FE FE, command, length,
 * length check, payload, sum; video in 32-byte blocks) and PXC (every frame [u32 cmd][u32 length]
 * [payload] little-endian: the probe port 10930, then the call-back to the phone's control port
 * 10922 and media port 10920). It announces itself over DNS-SD through Robolectric's NSD shadow.
 */
package stub.dash

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

val DASH: InetAddress = InetAddress.getByName("127.0.0.2")
val PHONE: InetAddress = InetAddress.getByName("127.0.0.1")

/** A Yunmo dash with a [width]×[height] canvas. */
class YunmoDash(private val width: Int, private val height: Int) : AutoCloseable {
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(DASH, 8200)) }
    private var out: OutputStream? = null
    /** Access units as the dash decoded them from video frames. */
    val frames = LinkedBlockingQueue<ByteArray>()
    @Volatile var sizeAsked = false
        private set

    init {
        thread(isDaemon = true, name = "stub-yunmo") {
            val s = runCatching { server.accept() }.getOrNull() ?: return@thread
            out = s.getOutputStream()
            val input = DataInputStream(s.getInputStream())
            runCatching { while (true) read(input) }
            s.close()
        }
    }

    private fun read(input: DataInputStream) {
        while (true) {
            var run = 0
            while (run < 4) run = if (input.readUnsignedByte() == 0xFE) run + 1 else 0
            val cmd = input.readUnsignedByte()
            if (cmd == 0xFE) continue
            val hi = input.readUnsignedByte(); val lo = input.readUnsignedByte(); val check = input.readUnsignedByte()
            require(check == (hi + lo) and 0xFF) { "length check" }
            if (cmd == 0x1D) {
                val body = ByteArray(((hi shl 8) or lo) * 32).also { input.readFully(it) }
                val head = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                val au = body.copyOfRange(32, 32 + head.getInt(0))
                require(au.sumOf { it.toInt() and 0xFF } and 0xFFFF == head.getShort(4).toInt() and 0xFFFF) { "AU sum" }
                frames += au
                send(0xA0, byteArrayOf(0, 0, 0, 0, 0))
                return
            }
            val payload = ByteArray((hi shl 8) or lo).also { input.readFully(it) }
            val sum = input.readUnsignedByte()
            require(sum == (cmd + hi + lo + check + payload.sumOf { it.toInt() and 0xFF }) and 0xFF) { "checksum" }
            if (cmd == 0xB0) {
                sizeAsked = true
                send(0x32, byteArrayOf(0, 0, 0, 0, (width shr 8).toByte(), width.toByte(), (height shr 8).toByte(), height.toByte()))
            }
            return
        }
    }

    fun pause() = send(0xA0, byteArrayOf(5))
    fun resume() = send(0xA0, byteArrayOf(6))

    private fun send(cmd: Int, payload: ByteArray) {
        val hi = payload.size shr 8 and 0xFF; val lo = payload.size and 0xFF; val check = (hi + lo) and 0xFF
        val sum = (cmd + hi + lo + check + payload.sumOf { it.toInt() and 0xFF }) and 0xFF
        val o = out ?: return
        synchronized(o) { o.write(byteArrayOf(-2, -2, -2, -2, cmd.toByte(), hi.toByte(), lo.toByte(), check.toByte()) + payload + sum.toByte()); o.flush() }
    }

    override fun close() = server.close()
}

/** A PXC (EasyConnect) dash that introduces itself with [clientInfo] and asks for a [width]×[height] canvas. */
class PxcDash(context: Context, private val clientInfo: JSONObject, private val width: Int, private val height: Int) : AutoCloseable {
    class Frame(val cmd: Int, val payload: ByteArray) { val text get() = payload.toString(Charsets.UTF_8) }

    private val probePort = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(DASH, 10930)) }
    private val sockets = mutableListOf<Socket>()
    @Volatile private var closed = false
    /** The phone's invite, once it came. */
    @Volatile var invite: JSONObject? = null
        private set
    /** What the phone sent on the control and on the media channel. */
    val control = LinkedBlockingQueue<Frame>()
    val media = LinkedBlockingQueue<Frame>()
    private var controlOut: OutputStream? = null
    private var mediaOut: OutputStream? = null

    init {
        thread(isDaemon = true, name = "stub-pxc-probe") {
            while (!closed) {
                val s = runCatching { probePort.accept() }.getOrNull() ?: return@thread
                s.use {
                    val f = read(DataInputStream(it.getInputStream()))
                    if (f.cmd != 0x70000010) return@use
                    invite = JSONObject(f.text)
                    write(it.getOutputStream(), 0x70000011, "{\"result\":true}".toByteArray())
                }
                callBack()
            }
        }
        announce(context)
    }

    /** The dash's `_EasyConn._tcp` service at 127.0.0.2:10930, answered to every search and resolve. */
    private fun announce(context: Context) {
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = "Dash"; serviceType = "_EasyConn._tcp"; hostAddresses = listOf(DASH); port = 10930 }
        val answered = mutableSetOf<Any>()
        thread(isDaemon = true, name = "stub-pxc-nsd") {
            while (!closed) {
                runCatching {
                    nsd.getDiscoveryListeners("_EasyConn._tcp").orEmpty().filter { answered.add(it) }.forEach { it.onServiceFound(info) }
                    nsd.getResolveListeners(info).orEmpty().filter { answered.add(it) }.forEach { it.onServiceResolved(info) }
                }
                Thread.sleep(50)
            }
        }
    }

    private fun callBack() {
        val c = Socket().apply { bind(InetSocketAddress(DASH, 0)); connect(InetSocketAddress(PHONE, 10922), 2000) }
        val m = Socket().apply { bind(InetSocketAddress(DASH, 0)); connect(InetSocketAddress(PHONE, 10920), 2000) }
        synchronized(sockets) { sockets += c; sockets += m }
        controlOut = c.getOutputStream(); mediaOut = m.getOutputStream()
        listOf(c to control, m to media).forEach { (s, into) ->
            thread(isDaemon = true, name = "stub-pxc-rx") {
                val input = DataInputStream(s.getInputStream())
                runCatching { while (true) into += read(input) }
            }
        }
        // The dash opens the handshake and says who it is.
        write(controlOut!!, 0x10000)
        write(controlOut!!, 0x10010, clientInfo.toString().toByteArray())
        val config = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).putShort(width.toShort()).putShort(height.toShort())
            .putInt(30).putInt(0).array()
        write(mediaOut!!, 0x10, config)
    }

    /** The next frame of [cmd] on [channel] within [ms], others skipped. */
    fun await(channel: LinkedBlockingQueue<Frame>, cmd: Int, ms: Long = 10_000): Frame {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val f = channel.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no ${"0x%X".format(cmd)}")
            if (f.cmd == cmd) return f
        }
    }

    fun startStream() = write(mediaOut!!, 0x70)
    fun askFrame() = write(mediaOut!!, 0x72)
    fun touch(action: Int, x: Int, y: Int, pointer: Int = 0) =
        write(mediaOut!!, 0x20, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(action.toShort()).putShort(x.toShort()).putShort(y.toShort()).putShort(pointer.toShort()).array())

    private fun read(input: DataInputStream): Frame {
        val head = ByteArray(8).also { input.readFully(it) }
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.getInt(0)
        return Frame(cmd, ByteArray(b.getInt(4)).also { input.readFully(it) })
    }

    private fun write(out: OutputStream, cmd: Int, payload: ByteArray = ByteArray(0)) = synchronized(out) {
        out.write(ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(payload.size).put(payload).array())
        out.flush()
    }

    override fun close() {
        closed = true
        probePort.close()
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } } }
    }
}
