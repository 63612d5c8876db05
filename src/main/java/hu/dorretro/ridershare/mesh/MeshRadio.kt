/*
 * Drives one Meshtastic radio over Bluetooth LE. A scan finds radios by service UUID, and connect
 * remembers the address for this slot, bonds if needed and opens GATT. The GATT callback then asks
 * for a larger MTU, discovers services and starts the handshake. The handshake enables FromNum
 * notifications and asks for the config with a nonce, and each notification drains FromRadio
 * frames, which update state and nodes and emit packets. Sends are queued and written one at a
 * time to ToRadio, each GATT operation being serialised by a lock and finished by its callback.
 */
package hu.dorretro.ridershare.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid
import android.util.Base64
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * One Meshtastic LoRa radio over BLE GATT: scan, bond with the PIN, connect, want_config
 * handshake, FromNum notifications drained from FromRadio, ToRadio writes. [slot] 1 or 2 keeps
 * its own remembered address and band.
 */
@SuppressLint("MissingPermission")
class MeshRadio(private val context: Context, val slot: Int) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = context.getSharedPreferences("mesh_radio", Context.MODE_PRIVATE)
    /**
     * Looked up anew on each access.
     */
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Starts from the address and name remembered for this slot, with nothing connected.
     */
    private val _state = MutableStateFlow(MeshState(address = prefs.getString("address$slot", null), deviceName = prefs.getString("name$slot", "")!!))
    val state: StateFlow<MeshState> = _state.asStateFlow()
    /**
     * Holds up to 64 packets for collectors that lag behind; past that, emit suspends the drain.
     */
    private val _packets = MutableSharedFlow<MeshPacketIn>(extraBufferCapacity = 64)
    val packets: Flow<MeshPacketIn> = _packets
    /**
     * Fires each time a handshake completes, including after reconnects.
     */
    private val _readyEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val readyEvents: Flow<Unit> = _readyEvents
    /**
     * Radios seen by the current scan, strongest signal first.
     */
    private val _devices = MutableStateFlow<List<MeshDevice>>(emptyList())
    val devices: StateFlow<List<MeshDevice>> = _devices.asStateFlow()

    /** The LoRa region this radio is set to on configure: EU 868 on the first, MY 433 on the second. */
    var band: Int
        get() = prefs.getInt("band$slot", if (slot == 2) MeshProto.REGION_MY_433 else MeshProto.REGION_EU_868)
        set(value) { prefs.edit().putInt("band$slot", value).apply() }

    /**
     * The open connection: replaced by connect and cleared when the link drops.
     */
    private var gatt: BluetoothGatt? = null
    /** Reconnect after a drop (the radio reboots after configure) until [forget]. */
    @Volatile private var wanted = false
    /**
     * Nodes known to this radio, by node number; rebuilt on each handshake.
     */
    private val nodes = HashMap<Long, MeshNode>()
    /**
     * The random value sent with want_config; the handshake is complete when it comes back.
     */
    @Volatile private var nonce = 0L
    /**
     * Allows one GATT write or read in flight, since each must wait for its callback.
     */
    private val gattLock = Mutex()
    /**
     * Keeps a single drain loop running, since several notifications can each launch one.
     */
    private val drainLock = Mutex()
    /**
     * The waiter of the current write, completed by a write callback or by a disconnect.
     */
    @Volatile private var written: CompletableDeferred<Boolean>? = null
    /**
     * The waiter of the current read, completed by the read callback or by a disconnect.
     */
    @Volatile private var read: CompletableDeferred<Any?>? = null
    /**
     * Unlimited, so send never blocks; the init coroutine writes the entries in order.
     */
    private val outbox = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * The running scan's callback; null when not scanning.
     */
    private var scan: ScanCallback? = null

    init {
        // With no open GATT, the bytes are taken off the queue without being written.
        scope.launch { for (bytes in outbox) gatt?.let { write(it, bytes) } }
    }

    fun startScan() {
        // With no adapter, or with Bluetooth off, only an error text is set.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: return _state.update { it.copy(error = "Kapcsold be a Bluetooth-t") }
        // Stops any earlier scan first.
        stopScan()
        // Keyed by address, so repeated results update one entry's signal strength.
        val found = LinkedHashMap<String, MeshDevice>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val d = result.device
                found[d.address] = MeshDevice(d.address, d.name ?: d.address, result.rssi)
                // Re-sorted with RssiDescending on every result.
                _devices.value = found.values.sortedWith(RssiDescending())
            }

            override fun onScanFailed(errorCode: Int) {
                _state.update { it.copy(scanning = false, error = "Keresési hiba ($errorCode)") }
            }
        }
        scan = callback
        _devices.value = emptyList()
        _state.update { it.copy(scanning = true, error = null) }
        // Only devices advertising the radio's service are reported.
        scanner.startScan(listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        // Ends this scan after 15 s, unless a newer scan has replaced it in the meantime.
        scope.launch { delay(15_000); if (scan === callback) stopScan() }
    }

    private fun stopScan() {
        // Errors from stopping, such as with Bluetooth turned off, are ignored.
        scan?.let { runCatching { adapter?.bluetoothLeScanner?.stopScan(it) } }
        scan = null
        _state.update { it.copy(scanning = false) }
    }

    fun connect(address: String, name: String) {
        stopScan()
        // Any previous connection is closed before the new address is stored.
        gatt?.close()
        gatt = null
        prefs.edit().putString("address$slot", address).putString("name$slot", name).apply()
        // Fresh state: the flags, nodes and channel of the old radio are dropped.
        _state.value = MeshState(address = address, deviceName = name)
        resume()
    }

    /** Connects to the remembered radio unless already connected. */
    fun resume() {
        val address = _state.value.address ?: return
        // Returns early while connecting or connected, so repeated calls do not open a second
        // GATT.
        if (_state.value.connecting || _state.value.connected) return
        val device = adapter?.takeIf { it.isEnabled }?.getRemoteDevice(address) ?: return
        // From here on, a dropped link reconnects by itself.
        wanted = true
        _state.update { it.copy(connecting = true, error = null) }
        scope.launch {
            // Bonds first only when unpaired; a bond that fails or times out still goes on to
            // connect.
            if (device.bondState == BluetoothDevice.BOND_NONE) bond(device)
            // Direct connection (autoConnect false) over LE; the callback handles all further
            // steps.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    /** Pairs with the PIN the radio shows; waits until Android leaves the bonding state. */
    private suspend fun bond(device: BluetoothDevice) {
        val done = CompletableDeferred<Unit>()
        val receiver = BondReceiver(done)
        // Registered before createBond, so no state change is missed.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        try {
            // Waits at most 60 s, and not at all when createBond refuses.
            if (device.createBond()) withTimeoutOrNull(60_000) { awaitBond(done) }
        } finally {
            // Unregistered whatever happened.
            context.unregisterReceiver(receiver)
        }
    }

    fun forget() {
        // Cleared first, so the disconnect callback does not schedule a reconnect.
        wanted = false
        gatt?.let { it.disconnect(); it.close() }
        gatt = null
        // Erases this slot's remembered radio before the state is reset to empty.
        prefs.edit().remove("address$slot").remove("name$slot").apply()
        nodes.clear()
        _state.value = MeshState()
    }

    fun matches(channel: String, psk: String): Boolean =
        _state.value.channelName == channel && _state.value.channelPsk?.contentEquals(pskBytes(psk)) == true

    /** Writes owner, primary channel and LoRa settings in one admin edit; the radio then reboots and is reconnected. */
    suspend fun configure(channel: String, psk: String, ownerLong: String, ownerShort: String, band: Int): Boolean {
        // Needs an open connection and a completed handshake that reported this radio's node.
        val g = gatt ?: return false
        val me = _state.value.takeIf { it.ready }?.myNode ?: return false
        // Starts from the radio's own LoRa settings when known, then turns the preset off and
        // applies the fixed SAR modem values, the given region and the hop limit.
        val lora = (_state.value.lora ?: MeshProto.Lora()).copy(
            usePreset = false, bandwidth = MeshSar.BW, spreadFactor = MeshSar.SF, codingRate = MeshSar.CR, region = band,
            hopLimit = MeshSar.HOP_LIMIT, txEnabled = true, overrideDutyCycle = MeshSar.OVERRIDE_DUTY_CYCLE,
        )
        // The messages go in this order, framed by begin and commit, so they form one edit.
        val edit = listOf(
            MeshProto.adminBeginEdit(), MeshProto.adminSetOwner(ownerLong, ownerShort),
            MeshProto.adminSetChannel(0, channel, pskBytes(psk)), MeshProto.adminSetLora(lora), MeshProto.adminCommitEdit(),
        )
        // Each message goes to this radio's own node on the admin port with a new id. all stops at
        // the first failed write and returns false.
        return edit.all { write(g, MeshProto.toRadioPacket(me, 0, MeshProto.data(MeshProto.PORT_ADMIN, it.done(), wantResponse = true), newId(), MeshSar.HOP_LIMIT)) }
    }

    /**
     * Returns the packet id once it is queued, not once it is written.
     */
    fun sendPrivate(obj: JSONObject, id: Long = newId()): Long? = send(MeshProto.PORT_PRIVATE, obj.toString().toByteArray(), id)

    fun sendText(text: String, id: Long = newId()): Long? = send(MeshProto.PORT_TEXT, text.toByteArray(), id)

    /**
     * The timestamp is in Unix seconds.
     */
    fun sendPosition(lat: Double, lng: Double): Long? =
        send(MeshProto.PORT_POSITION, MeshProto.position(lat, lng, System.currentTimeMillis() / 1000), newId())

    /** Queues a broadcast on the primary channel; null when the radio is not ready. */
    private fun send(port: Int, payload: ByteArray, id: Long): Long? {
        // Returns null while the radio is not ready, so callers can tell that nothing was queued.
        if (!_state.value.ready) return null
        // Always a broadcast on channel index 0.
        outbox.trySend(MeshProto.toRadioPacket(MeshProto.BROADCAST, 0, MeshProto.data(port, payload), id, MeshSar.HOP_LIMIT))
        return id
    }

    /**
     * A key that is not valid Base64 is used as its raw UTF-8 bytes.
     */
    private fun pskBytes(psk: String): ByteArray = runCatching { Base64.decode(psk, Base64.DEFAULT) }.getOrElse { psk.toByteArray() }

    // -- GATT --------------------------------------------------------------------------------

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _state.update { it.copy(connected = true) }
                // Asks for a 512-byte MTU, and discovery then starts in onMtuChanged; if the
                // request cannot be made, discovery starts right away.
                if (!g.requestMtu(512)) g.discoverServices()
                return
            }
            // Any other state ends this connection. The field is cleared only if it still holds
            // this GATT, since connect may already have opened a newer one.
            g.close()
            if (gatt === g) gatt = null
            // Fails any waiting write or read now, rather than after its 5 s timeout.
            written?.complete(false)
            read?.complete(null)
            _state.update { it.copy(connecting = false, connected = false, ready = false) }
            // Reconnects after 3 s unless forget was called, which also picks the radio up again
            // after a configure reboot.
            if (wanted) scope.launch { delay(3_000); resume() }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery follows whatever MTU was granted, even when the change failed.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // The handshake suspends, so it runs in scope rather than in the callback.
            scope.launch { handshake(g) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Characteristic and descriptor writes share one waiter; gattLock keeps only one of
            // them pending.
            written?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            written?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            // A failed read completes with null.
            read?.complete(value.takeIf { status == BluetoothGatt.GATT_SUCCESS })
        }

        @Deprecated("Android 12 and older")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Older Android passes the value on the characteristic, so it is forwarded to the
            // newer callback.
            @Suppress("DEPRECATION") onCharacteristicRead(g, c, c.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // A FromNum notification means frames are waiting in FromRadio.
            if (c.uuid == FROM_NUM) scope.launch { drain(g) }
        }

        @Deprecated("Android 12 and older")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (c.uuid == FROM_NUM) scope.launch { drain(g) }
        }
    }

    private suspend fun handshake(g: BluetoothGatt) {
        // A device without the radio's service is disconnected with an error.
        val service = g.getService(SERVICE) ?: return fail(g, "Ez nem Meshtastic rádió")
        val fromNum = service.getCharacteristic(FROM_NUM)
        g.setCharacteristicNotification(fromNum, true)
        // Writes the notification switch to the CCCD so FromNum notifications arrive. API 33
        // passes the value in the call, while older versions set it on the descriptor.
        fromNum?.getDescriptor(CCCD)?.let { d ->
            gattOp {
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
                else d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && g.writeDescriptor(d)
            }
        }
        // Nodes are rebuilt from the config stream that follows.
        nodes.clear()
        // A new nonce per handshake, so a late reply to an earlier handshake is not taken for this
        // one.
        nonce = newId()
        if (!write(g, MeshProto.toRadioWantConfig(nonce))) return fail(g, "A rádió nem válaszol")
        // Reads the config frames; fromRadio sets ready when the nonce comes back.
        drain(g)
    }

    private fun fail(g: BluetoothGatt, text: String) {
        _state.update { it.copy(error = text) }
        // The disconnect callback then clears the state and may reconnect.
        g.disconnect()
    }

    /** One GATT operation at a time: starts it and waits for its callback. */
    private suspend fun gattOp(start: () -> Boolean): Boolean = gattLock.withLock {
        // The waiter is set before start runs, so a fast callback cannot be lost.
        val waiter = CompletableDeferred<Boolean>().also { written = it }
        // False if the call is refused, if the callback reports failure, or after 5 s.
        start() && (withTimeoutOrNull(5_000) { awaitWaiter(waiter) } ?: false)
    }

    private suspend fun write(g: BluetoothGatt, bytes: ByteArray): Boolean {
        // False when the services are gone.
        val c = g.getService(SERVICE)?.getCharacteristic(TO_RADIO) ?: return false
        return gattOp {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
            else { c.value = bytes; c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; g.writeCharacteristic(c) }
        }
    }

    private suspend fun readFromRadio(g: BluetoothGatt): ByteArray? {
        val c = g.getService(SERVICE)?.getCharacteristic(FROM_RADIO) ?: return null
        return gattLock.withLock {
            val result = CompletableDeferred<Any?>().also { read = it }
            // Null when the read is refused, fails or times out; a non-byte result also counts as
            // null.
            if (!g.readCharacteristic(c)) null else withTimeoutOrNull(5_000) { awaitResult(result) } as? ByteArray
        }
    }

    /** Reads FromRadio until it gives an empty frame. */
    private suspend fun drain(g: BluetoothGatt) = drainLock.withLock {
        while (true) {
            // A failed read also ends the loop, leaving later frames for the next notification.
            val bytes = readFromRadio(g) ?: break
            if (bytes.isEmpty()) break
            fromRadio(MeshProto.R(bytes))
        }
    }

    private suspend fun fromRadio(m: MeshProto.R) {
        // The nested message in field 3 gives this radio's node number from its field 1.
        m.m(3)?.let { info -> _state.update { it.copy(myNode = info.u(1)) } }
        // A node entry carries the node number, user and position.
        m.m(4)?.let { n -> node(n.u(1), n.m(2), n.m(3)) }
        // The nested LoRa settings are kept so configure can start from them.
        m.m(5)?.m(6)?.let { lora -> _state.update { it.copy(lora = MeshProto.loraOf(lora)) } }
        // Only channel index 0 is read. Its name and key are kept for matches, with an absent key
        // stored as empty.
        m.m(10)?.takeIf { it.i32(1) == 0 }?.m(2)?.let { s -> _state.update { it.copy(channelName = s.s(3), channelPsk = s.b(2) ?: ByteArray(0)) } }
        // Config is complete when the nonce comes back: ready is set and readyEvents fires.
        if (m.has(7) && m.u(7) == nonce) {
            _state.update { it.copy(connecting = false, ready = true, error = null) }
            _readyEvents.emit(Unit)
        }
        // Mesh packets are handled last, after any state update in the same frame.
        m.m(2)?.let { packet(it) }
    }

    /** Updates a node from its User and Position messages. */
    private fun node(num: Long, user: MeshProto.R?, pos: MeshProto.R?) {
        // Missing or empty fields keep the earlier values.
        val old = nodes[num] ?: MeshNode(num)
        // Coordinates are integers in units of 1e-7 degrees, with 0 meaning none, so 475000000
        // gives 47.5.
        val lat = pos?.i32(1)?.takeIf { it != 0 }?.let { it / 1e7 }
        val lng = pos?.i32(2)?.takeIf { it != 0 }?.let { it / 1e7 }
        nodes[num] = old.copy(
            long = user?.s(2)?.ifEmpty { null } ?: old.long, short = user?.s(3)?.ifEmpty { null } ?: old.short,
            lat = lat ?: old.lat, lng = lng ?: old.lng,
        )
        // Only the node count is published.
        _state.update { it.copy(nodes = nodes.size) }
    }

    private suspend fun packet(p: MeshProto.R) {
        val data = p.m(4) ?: return // encrypted on a channel we lack
        val from = p.u(1)
        val payload = data.b(2) ?: ByteArray(0)
        // hops is hopStart minus field 9's value, so 3 and 1 give 2; with hopStart 0 it stays
        // null.
        val hopStart = p.i32(15)
        var inbound = MeshPacketIn(
            from = from, to = p.u(2), id = p.u(6), port = data.i32(1), fromName = "",
            hops = if (hopStart > 0) hopStart - p.i32(9) else null, rssi = p.i32(12).takeIf { it != 0 },
        )
        // Only the text, position, node-info and private ports go on; all others are dropped.
        when (inbound.port) {
            MeshProto.PORT_TEXT -> inbound = inbound.copy(text = payload.toString(Charsets.UTF_8))
            // The node is updated first and the position read back from it, so a zero coordinate
            // takes the last known value.
            MeshProto.PORT_POSITION -> MeshProto.R(payload).let { pos ->
                node(from, null, pos)
                inbound = inbound.copy(lat = nodes[from]?.lat, lng = nodes[from]?.lng, time = pos.u(4))
            }
            // Node info only updates the node; nothing is emitted.
            MeshProto.PORT_NODEINFO -> return node(from, MeshProto.R(payload), null)
            // A private payload that is not valid JSON is dropped.
            MeshProto.PORT_PRIVATE -> inbound = inbound.copy(dp = runCatching { JSONObject(payload.toString(Charsets.UTF_8)) }.getOrNull() ?: return)
            else -> return
        }
        // Records when the node was last heard.
        nodes[from] = (nodes[from] ?: MeshNode(from)).copy(heardAt = System.currentTimeMillis())
        // The name is the node's long name, or else its number as 8 hex digits: node 255 gives
        // !000000ff.
        _packets.emit(inbound.copy(fromName = nodes[from]?.long?.ifEmpty { null } ?: "!%08x".format(from)))
    }

    companion object {
        /**
         * The GATT service and characteristics the radio exposes.
         */
        val SERVICE: UUID = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")
        val TO_RADIO: UUID = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")
        val FROM_RADIO: UUID = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
        val FROM_NUM: UUID = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")
        /**
         * The standard descriptor that switches notifications on.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** A random 32-bit packet id, never 0. */
        fun newId(): Long = Random.nextLong(1, 0xFFFFFFFFL)
    }
}
