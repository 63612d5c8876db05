package hu.dorretro.ridershare.dash

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * PXC (EasyConnect) framing as this app speaks it: every control frame, media request, media
 * reply and video frame is `[u32 cmd][u32 length][payload]`, little-endian; a video frame is
 * media command 0x73 carrying one Annex B access unit.
 */
object Pxc {
    const val VIDEO_FRAME = 0x73
    private const val MAX_PAYLOAD = 8 shl 20

    class ControlFrame(val cmd: Int, val payload: ByteArray) {
        val text: String get() = payload.toString(Charsets.UTF_8)
    }

    class MediaFrame(val cmd: Int, val body: ByteArray)

    private fun frame(cmd: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(payload.size).put(payload).array()

    private fun read(input: DataInputStream): Pair<Int, ByteArray> {
        val head = ByteArray(8).also { input.readFully(it) }
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int
        val len = b.int
        if (len !in 0..MAX_PAYLOAD) throw IOException("Hibás PXC keret: ${hex(cmd)}, $len bájt")
        return cmd to ByteArray(len).also { input.readFully(it) }
    }

    fun controlFrame(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray = frame(cmd, payload)
    fun mediaReply(cmd: Int, body: ByteArray = ByteArray(0)): ByteArray = frame(cmd, body)
    fun videoFrame(au: ByteArray): ByteArray = frame(VIDEO_FRAME, au)
    fun readControl(input: DataInputStream): ControlFrame = read(input).let { ControlFrame(it.first, it.second) }
    fun readMedia(input: DataInputStream): MediaFrame = read(input).let { MediaFrame(it.first, it.second) }

    /** One whole frame at a time: the heartbeat and the reply loop share the stream. */
    fun writeAll(out: OutputStream, bytes: ByteArray) = synchronized(out) { out.write(bytes); out.flush() }

    /** Answer to the dash's serial-number check. */
    fun checkSnResult(sn: String): ByteArray = JSONObject().put("sn", sn).put("result", true).toString().toByteArray()

    /** The invite the phone sends to a dash's probe port. */
    fun probePayload(): ByteArray = JSONObject().put("type", "invite").put("ports", JSONArray(listOf(10922, 10921, 10920)))
        .toString().toByteArray()

    fun hex(v: Int): String = "0x%X".format(v)
}
