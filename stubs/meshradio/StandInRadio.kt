/*
 * Stand-in for a Meshtastic LoRa radio, a device that can't be had here. It sits behind
 * Robolectric's Bluetooth shadows as the GATT peer of the app's MeshRadio: it answers the
 * want_config handshake, queues FromRadio frames and raises FromNum, applies admin edits and
 * then reboots, and carries text, position and private packets over a shared [Air] to the other
 * stand-ins on the same channel and region. Only what MeshRadio uses is there.
 */
package stub.mesh

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import hu.dorretro.ridershare.mesh.MeshProto
import hu.dorretro.ridershare.mesh.MeshRadio
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/** The radio channel between stand-ins; [drop] may lose a packet (port, payload) on the way. */
class Air {
    val radios = mutableListOf<StandInRadio>()
    @Volatile var drop: (Int, ByteArray) -> Boolean = { _, _ -> false }
}

class StandInRadio(
    context: Context, private val air: Air, val address: String, val node: Long, var longName: String,
    var channel: String = "LongFast", var psk: ByteArray = byteArrayOf(1), var lora: MeshProto.Lora = MeshProto.Lora(region = MeshProto.REGION_EU_868),
) {
    /** The admin messages this radio took, in order, and how often it rebooted. */
    val admin = mutableListOf<Int>()
    @Volatile var reboots = 0
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val queue = ArrayDeque<ByteArray>()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var fromRadio: BluetoothGattCharacteristic
    private lateinit var fromNum: BluetoothGattCharacteristic

    init {
        air.radios += this
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        Shadow.extract<ShadowBluetoothDevice>(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { attach(it) }
    }

    private fun attach(g: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        val service = BluetoothGattService(MeshRadio.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val toRadio = BluetoothGattCharacteristic(MeshRadio.TO_RADIO, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        fromRadio = BluetoothGattCharacteristic(MeshRadio.FROM_RADIO, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        fromNum = BluetoothGattCharacteristic(MeshRadio.FROM_NUM, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        listOf(toRadio, fromRadio, fromNum).forEach { service.addCharacteristic(it) }
        @Suppress("DEPRECATION") fromRadio.value = ByteArray(0)
        shadow.addDiscoverableService(service)
        val inner = shadow.gattCallback
        synchronized(this) { gatt = g; app = inner; queue.clear() }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = inner.onConnectionStateChange(gatt, status, newState)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = inner.onMtuChanged(gatt, mtu, status)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = inner.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION") toRadio(c.value)
                inner.onCharacteristicWrite(gatt, c, status)
            }
            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                synchronized(this@StandInRadio) {
                    if (queue.isNotEmpty()) queue.removeFirst()
                    @Suppress("DEPRECATION") fromRadio.value = queue.firstOrNull() ?: ByteArray(0)
                }
                inner.onCharacteristicRead(gatt, c, value, status)
            }
        })
        main.post { shadow.notifyConnection(address) }
    }

    /** Queues a FromRadio frame and raises FromNum. */
    private fun fromRadio(frame: ByteArray) {
        val (g, cb) = synchronized(this) {
            queue.addLast(frame)
            @Suppress("DEPRECATION") if (queue.size == 1) fromRadio.value = frame
            gatt to app
        }
        // Unlike a Meshtastic radio, whose FromNum value is a 32-bit count that grows with each
        // queued frame, this stub notifies the current queue length in the first byte followed by
        // three zero bytes. The value therefore drops as the app reads frames, and it wraps past
        // 255.
        if (g != null && cb != null) cb.onCharacteristicChanged(g, fromNum, byteArrayOf(queue.size.toByte(), 0, 0, 0))
    }

    private fun toRadio(bytes: ByteArray) {
        val m = MeshProto.R(bytes)
        if (m.has(3)) return handshake(m.u(3))
        val p = m.m(1) ?: return
        val data = p.m(4) ?: return
        val port = data.i32(1)
        val payload = data.b(2) ?: ByteArray(0)
        if (port == MeshProto.PORT_ADMIN && p.u(2) == node) return admin(MeshProto.R(payload))
        if (air.drop(port, payload)) return
        val hops = p.i32(9)
        val heard = MeshProto.W().msg(2, MeshProto.W().fixed32(1, node).fixed32(2, p.u(2), always = true)
            .msg(4, MeshProto.data(port, payload)).fixed32(6, p.u(6)).uint(9, hops).int(12, -70).uint(15, hops)).done()
        air.radios.filter { it !== this && it.channel == channel && it.psk.contentEquals(psk) && it.lora.region == lora.region }.forEach { it.fromRadio(heard) }
    }

    private fun handshake(nonce: Long) {
        fromRadio(MeshProto.W().msg(3, MeshProto.W().uint(1, node)).done())
        for (r in air.radios.filter { it === this || it.channel == channel }) {
            fromRadio(MeshProto.W().msg(4, MeshProto.W().uint(1, r.node).msg(2, MeshProto.W().str(2, r.longName).str(3, r.longName.take(4)))).done())
        }
        fromRadio(MeshProto.W().msg(5, MeshProto.W().msg(6, MeshProto.loraMsg(lora))).done())
        fromRadio(MeshProto.W().msg(10, MeshProto.W().msg(2, MeshProto.W().bytes(2, psk).str(3, channel)).uint(3, 1)).done())
        fromRadio(MeshProto.W().uint(7, nonce).done())
    }

    private fun admin(a: MeshProto.R) {
        listOf(64, 32, 33, 34, 65).filter { a.has(it) }.forEach { admin += it }
        a.m(32)?.let { longName = it.s(2) }
        a.m(33)?.m(2)?.let { channel = it.s(3); psk = it.b(2) ?: ByteArray(0) }
        a.m(34)?.m(6)?.let { lora = MeshProto.loraOf(it) }
        if (a.has(65)) {
            reboots++
            val g = gatt ?: return
            main.post { Shadow.extract<ShadowBluetoothGatt>(g).notifyDisconnection(address) }
        }
    }
}
