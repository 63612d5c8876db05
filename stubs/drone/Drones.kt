/*
 * Stand-ins for drones, devices that can't be had here: a Remote ID broadcaster heard through
 * Robolectric's Bluetooth LE scan shadow (an ASTM F3411 message pack in the 0xFFFA service data),
 * and the Potensic Proxy's telemetry endpoint on loopback, which reports what the remote
 * controller was last given, with heading and speed worked out from the last two fixes.
 */
package stub.drone

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** A drone broadcasting Remote ID from [address]. */
class RemoteIdDrone(private val context: Context, val address: String, val uasId: String, val uaType: Int = 2) {
    private var counter = 0

    /** One advertisement: basic ID, location and the operator's position, to every running scan. */
    fun advertise(lat: Double, lng: Double, altM: Double, headingDeg: Int, speedMs: Double, operatorLat: Double, operatorLng: Double, rssi: Int = -60) {
        val basic = message(0x02) { it.put(1, (0x10 or uaType).toByte()); uasId.toByteArray().copyInto(it.array(), 2) }
        val location = message(0x12) {
            it.put(1, ((2 shl 4) or (if (headingDeg >= 180) 0x02 else 0) or (if (speedMs > 63.75) 0x01 else 0)).toByte())
            it.put(2, (headingDeg % 180).toByte())
            it.put(3, (if (speedMs > 63.75) (speedMs - 63.75) / 0.75 else speedMs / 0.25).roundToInt().coerceAtMost(254).toByte())
            it.putInt(5, (lat * 1e7).roundToInt()).putInt(9, (lng * 1e7).roundToInt())
            it.putShort(15, ((altM + 1000) / 0.5).roundToInt().toShort())
        }
        val system = message(0x42) { it.putInt(2, (operatorLat * 1e7).roundToInt()).putInt(6, (operatorLng * 1e7).roundToInt()) }
        val data = byteArrayOf(0x0D, (counter++).toByte(), 0xF2.toByte(), 25, 3) + basic + location + system
        val record = byteArrayOf((data.size + 3).toByte(), 0x16, 0xFA.toByte(), 0xFF.toByte()) + data
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, System.nanoTime())
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).scanCallbacks
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun message(head: Int, fill: (ByteBuffer) -> Unit): ByteArray =
        ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN).also { it.put(0, head.toByte()); fill(it) }.array()

    companion object {
        fun bluetoothOn(context: Context) = shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    }
}

/** The Potensic Proxy: GET /api/telemetry answers with the drone's last reported state. */
class PotensicProxy : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var last: Triple<Double, Double, Long>? = null
    @Volatile private var telemetry = "{\"satellites\":0}"
    val host: String get() = "127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/telemetry") { ex ->
            val body = telemetry.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
    }

    /** The remote controller reports a fix. */
    @Synchronized
    fun report(lat: Double, lng: Double, heightM: Double, satellites: Int, battery: Int, at: Long = System.currentTimeMillis()) {
        val prev = last
        val north = prev?.let { (lat - it.first) * 111_320.0 } ?: 0.0
        val east = prev?.let { (lng - it.second) * 111_320.0 * cos(Math.toRadians(lat)) } ?: 0.0
        val seconds = prev?.let { (at - it.third) / 1000.0 }?.takeIf { it > 0 }
        val heading = (Math.toDegrees(atan2(east, north)) + 360) % 360
        val speed = seconds?.let { hypot(north, east) / it } ?: 0.0
        last = Triple(lat, lng, at)
        telemetry = """{"latitude":$lat,"longitude":$lng,"verticalDistance":$heightM,"heading":$heading,""" +
            """"horizontalSpeed":$speed,"satellites":$satellites,"battery":$battery}"""
    }

    override fun close() = http.stop(0)
}
