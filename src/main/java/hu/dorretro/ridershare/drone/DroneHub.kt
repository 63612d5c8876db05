/*
 * Collects drone sightings from Bluetooth and Wi-Fi Remote ID broadcasts and from a local Potensic
 * Proxy polled over HTTP. It merges them into one map keyed by drone id, which callers observe
 * through StateFlows. Each source ends in onInfo or onPotensic, which build a Seen record, write
 * it into _seen and pass it to upload, and upload forwards it to the server when a SAR group is
 * selected. A loop started at construction refreshes the group's server-side drone list and drops
 * stale sightings. start registers the BLE callback and the Wi-Fi receiver, and stop removes them.
 */
package hu.dorretro.ridershare.drone

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelUuid

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarDrone

import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.json.JSONObject

/**
 * Drón-érzékelés: ASTM F3411 Remote ID vétele Bluetooth-on és Wi-Fi-n, a kiválasztott
 * SAR-csoport szerver-oldali drónlistája, valamint a Potensic Proxy telemetriája.
 * A drón mellett a pilóta pozícióját is feldolgozza, ha a drón küldi.
 */
class DroneHub(private val context: Context, private val repo: RiderRepository) {

    /** Egy észlelt drón pillanatnyi állapota. */
    data class Seen(
        val id: String,
        val uaType: Int?,
        val lat: Double,
        val lng: Double,
        val alt: Double?,
        val heading: Double?,
        val speed: Double?,
        val rssi: Int,
        val at: Long,
        val via: String, // "BLE" / "Wi-Fi" / "Potensic"
        val operatorLat: Double? = null, // pilóta/távirányító (RemoteID)
        val operatorLng: Double? = null,
    )

    /**
     * SupervisorJob keeps one failed child, such as a scan loop or an upload, from cancelling the
     * others, and every background loop and upload here runs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by Seen.id, so a newer sighting of the same drone replaces the older one; entries are
     * removed only by the expiry step in the init loop.
     */
    private val _seen = MutableStateFlow<Map<String, Seen>>(emptyMap())
    val seen: StateFlow<Map<String, Seen>> = _seen.asStateFlow()

    /** A kiválasztott SAR-csoport szerver-oldali drónlistája. */
    private val _server = MutableStateFlow<List<SarDrone>>(emptyList())
    /**
     * Emptied whenever no SAR group is selected; a failed request leaves the previous list in
     * place.
     */
    val server: StateFlow<List<SarDrone>> = _server.asStateFlow()

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    init {
        // Szerver-oldali SAR drón lista periodikus frissítése.
        scope.launch {
            while (isActive) {
                // A null or non-SAR group clears the list; with a SAR group only a successful
                // fetch replaces it, so transient errors keep the last known list.
                repo.selectedGroup.value?.takeIf { it.isSar }?.let { g ->
                    runCatching { repo.api.sarDrones(g.id) }.onSuccess { _server.value = it }
                } ?: run { _server.value = emptyList() }
                // Elévülés: amit 2 perce nem láttunk, kifut a mutatóból.
                val cutoff = System.currentTimeMillis() - 120_000
                // With a 120 s cutoff and a 10 s loop, a drone last seen at time T disappears
                // somewhere between T+120 s and T+130 s.
                _seen.update { m -> m.filterValues { it.at >= cutoff } }
                delay(10_000)
            }
        }
    }

    // --- Potensic Atom 2 — telemetria a helyi Potensic Proxy /api/telemetry végpontjáról ---
    private val _potensic = MutableStateFlow(false)
    val potensic: StateFlow<Boolean> = _potensic.asStateFlow()
    private val _potensicStatus = MutableStateFlow("")
    val potensicStatus: StateFlow<String> = _potensicStatus.asStateFlow()
    private var potensicJob: Job? = null
    private val prefs = context.getSharedPreferences("drones", Context.MODE_PRIVATE)
    var potensicHost: String
        get() = prefs.getString("potensic_host", null) ?: "127.0.0.1:9090"
        set(v) { prefs.edit().putString("potensic_host", v.trim()).apply() }

    /**
     * Másodpercenként lekéri a Proxy telemetriáját; három egymást követő sikertelen
     * lekérés után hibaüzenetet mutat.
     */
    fun startPotensic(host: String = potensicHost) {
        // Saving the host first means a later call with no argument reconnects to the same proxy;
        // any earlier polling job is cancelled so only one loop polls at a time.
        potensicHost = host
        potensicJob?.cancel()
        _potensic.value = true
        _potensicStatus.value = "Kapcsolódás: $host…"
        potensicJob = scope.launch(Dispatchers.IO) {
            var fails = 0
            while (isActive) {
                // Connection errors, non-200 replies and bodies without a JSON object all throw
                // and land in onFailure; a success resets the counter, so the message needs three
                // failures in a row, e.g. fail, fail, ok, fail shows nothing.
                runCatching { JSONObject(httpGet(host, "/api/telemetry")) }
                    .onSuccess { fails = 0; onPotensic(it) }
                    .onFailure {
                        fails++
                        if (fails >= 3) _potensicStatus.value =
                            "Nem érem el a Potensic Proxy-t ($host) – fut az app, és be van dugva a távirányító?"
                    }
                // After the third failure the message is rewritten on every further failure and is
                // replaced only once onPotensic runs again.
                delay(1000)
            }
        }
    }

    fun stopPotensic() {
        potensicJob?.cancel(); potensicJob = null
        _potensic.value = false; _potensicStatus.value = ""
    }

    /**
     * Turns one telemetry object into a Seen entry under the fixed POTENSIC_ID, so the proxy drone
     * always occupies a single slot in the map.
     */
    private fun onPotensic(t: JSONObject) {
        val lat = t.optDouble("latitude", 0.0)
        val lng = t.optDouble("longitude", 0.0)
        val sats = t.optInt("satellites")
        // Battery outside 0..100, including the -1 used when the key is missing, is dropped and
        // left out of both the status line and the upload.
        val batt = t.optInt("battery", -1).takeIf { it in 0..100 }
        // A 0,0 fix counts as no GPS yet, as do out-of-range coordinates; in that case only the
        // status line changes and nothing is stored or uploaded.
        if (lat == 0.0 && lng == 0.0 || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            _potensicStatus.value = "Kapcsolódva – még nincs GPS (műholdak: $sats)" +
                if (batt != null) " · 🔋 $batt%" else ""
            return
        }
        // Prefers verticalDistance and falls back to altitude; NaN marks a missing key in both.
        val alt = t.optDouble("verticalDistance", Double.NaN).takeIf { !it.isNaN() }
            ?: t.optDouble("altitude", Double.NaN).takeIf { !it.isNaN() }
        // Normalises into [0, 360): -30 becomes ((-30 % 360) + 360) % 360 = 330, and 725 becomes
        // 5.
        val hdg = t.optDouble("heading", Double.NaN).takeIf { !it.isNaN() }?.let { ((it % 360) + 360) % 360 }
        val spd = t.optDouble("horizontalSpeed", Double.NaN).takeIf { !it.isNaN() }
        val id = POTENSIC_ID
        val s = Seen(id, uaType = 2, lat, lng, alt, hdg, spd, rssi = 0, at = System.currentTimeMillis(), via = "Potensic")
        _seen.update { it + (id to s) }
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
        _potensicStatus.value = "Élő: %.5f, %.5f · ${alt?.roundToInt() ?: "?"} m · $sats műhold".format(Locale.ROOT, lat, lng) +
            if (batt != null) " · 🔋 $batt%" else ""
        // Goes through the same two-second per-id throttle as Remote ID sightings, here keyed by
        // POTENSIC_ID.
        upload(s, source = "other", model = "Potensic Atom 2", battery = batt)
    }

    /** HTTP/1.0 GET a Proxy-tól, egyszerű kézi socket-kapcsolattal; a válasz JSON-részét adja vissza. */
    private fun httpGet(hostPort: String, path: String): String {
        val host = hostPort.substringBefore(':').ifBlank { "127.0.0.1" }
        val port = hostPort.substringAfter(':', "9090").toIntOrNull() ?: 9090
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 2000)
            // The 2 s connect timeout and 3 s read timeout bound how long a silent proxy can hold
            // up one poll.
            s.soTimeout = 3000
            // HTTP/1.0 with Connection: close makes the server end the stream after the body,
            // which is what lets readBytes return.
            s.getOutputStream().write(
                "GET $path HTTP/1.0\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
            val raw = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            // Only a status line starting with HTTP/1. and code 200 passes; otherwise the thrown
            // message is that status line.
            require(raw.startsWith("HTTP/1.") && raw.substringAfter(' ').startsWith("200")) { raw.substringBefore("\r\n") }
            val body = raw.substringAfter("\r\n\r\n")
            // Cuts from the first { to the last }, ignoring surrounding bytes; a body without {
            // makes indexOf return -1 and substring throw.
            return body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1)
        }
    }

    /** BLE vétel + (Android 11-től) periodikus Wi-Fi szkennelés elindítása. */
    fun start(): Boolean {
        // Repeated calls while running do nothing and report success.
        if (_running.value) return true
        var any = false
        var ble = false
        val bt = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (bt != null && bt.isEnabled) {
            runCatching {
                val builder = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                // With coded PHY support, extended scanning on all supported PHYs is enabled, so
                // extended advertisements are received as well as legacy ones.
                if (bt.isLeCodedPhySupported) { builder.setLegacy(false); builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED) }
                val settings = builder.build()
                // The one-byte 0xFF mask makes the filter compare only the first service-data
                // byte, which must equal the given value exactly.
                val filter = ScanFilter.Builder().setServiceData(ODID_UUID, byteArrayOf(0x0D), byteArrayOf(0xFF.toByte())).build()
                bt.bluetoothLeScanner?.startScan(listOf(filter), settings, bleCallback)
                any = true
                ble = true
            }.onFailure { _status.value = "Bluetooth vétel nem indult: ${it.message}" }
        }
        // Wi-Fi reception relies on informationElements, which onWifi guards with the same version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            if (wm != null) {
                val rx = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        // Results are read whenever the system broadcasts that a scan finished,
                        // whether or not this class requested it; errors while reading them are
                        // swallowed.
                        @Suppress("DEPRECATION")
                        runCatching { wm.scanResults }.getOrNull()?.forEach { onWifi(it) }
                    }
                }
                context.applicationContext.registerReceiver(rx, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                wifiReceiver = rx
                // 30 másodpercenként kérünk Wi-Fi szkennelést, amíg fut a vétel.
                _running.value = true
                // _running is set true just before this launch because the loop condition reads
                // it; the loop ends at its next wake-up after stop sets it false.
                scope.launch { while (isActive && _running.value) { @Suppress("DEPRECATION") runCatching { wm.startScan() }; delay(30_000) } }
                any = true
            }
        }
        // Reports running if either source started; when Bluetooth failed and Wi-Fi is unavailable
        // this leaves false.
        _running.value = any
        // Without Bluetooth reception, the Wi-Fi status keeps the Bluetooth error (or the hint to turn it on).
        _status.value = if (ble) "Remote ID vétel: Bluetooth" + (if (wifiReceiver != null) " + Wi-Fi" else "")
        else if (any) "Remote ID vétel: Wi-Fi · " + (if (bt != null && bt.isEnabled) _status.value else "Kapcsold be a Bluetooth-t")
        else if (_status.value.isBlank()) "Kapcsold be a Bluetooth-t" else _status.value
        return any
    }

    fun stop() {
        runCatching {
            // Each teardown step is guarded separately, so stopping when start registered nothing
            // still resets the flags and status.
            context.getSystemService(BluetoothManager::class.java)?.adapter
                ?.bluetoothLeScanner?.stopScan(bleCallback)
        }
        wifiReceiver?.let { runCatching { context.applicationContext.unregisterReceiver(it) } }
        wifiReceiver = null
        _running.value = false
        _status.value = "Leállítva"
    }

    private var wifiReceiver: BroadcastReceiver? = null

    private val bleCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Advertisements without service data for ODID_UUID are ignored; the device address
            // becomes the key for remembering the drone id.
            val data = result.scanRecord?.getServiceData(ODID_UUID) ?: return
            onInfo(result.device.address, RemoteId.parseBle(data), result.rssi, "BLE")
        }
        // Batched results are handled one by one as if delivered singly.
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onScanResult(0, it) }
        override fun onScanFailed(errorCode: Int) { _status.value = "Bluetooth vétel hiba ($errorCode)" }
    }

    private fun onWifi(r: android.net.wifi.ScanResult) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        r.informationElements
            .filter { it.id == 221 }
            .forEach { ie ->
                // getBytes(): the framework also has a hidden byte[] field of that name.
                val b = ByteArray(ie.getBytes().remaining())
                // Reading through duplicate() copies the bytes without moving the position of the
                // buffer that getBytes returned.
                ie.getBytes().duplicate().get(b)
                val infos = RemoteId.parseWifiVendorIe(b)
                // The BSSID serves as the address key; without one, all such elements share the
                // key "wifi".
                if (infos.isNotEmpty()) onInfo(r.BSSID ?: "wifi", infos, r.level, "Wi-Fi")
            }
    }

    /**
     * Maps a broadcaster address to the last uasId it sent, because the id and the position can
     * arrive in separate messages.
     */
    private val idByAddr = ConcurrentHashMap<String, String>()
    /**
     * Last operator position per drone id; it persists across messages, so a later position-only
     * message still carries the operator.
     */
    private val operator = ConcurrentHashMap<String, Pair<Double, Double>>()
    /**
     * Time of the last upload per drone id, read and written by upload's throttle.
     */
    private val lastUpload = ConcurrentHashMap<String, Long>()

    private fun onInfo(addr: String, infos: List<RemoteId.Info>, rssi: Int, via: String) {
        // A drón azonosítóját külön üzenet hordozhatja — megjegyezzük cím szerint.
        infos.firstNotNullOfOrNull { it.uasId }?.let { idByAddr[addr] = it }
        // Without a known uasId the id comes from the address: "AA:BB:CC:DD:EE:FF" becomes
        // "RID-DD:EE:FF".
        val id = idByAddr[addr] ?: "RID-${addr.takeLast(8)}"
        infos.firstOrNull { it.operatorLat != null }?.let {
            // Keyed by the id resolved just above, so it attaches to whichever id this address
            // currently maps to.
            operator[id] = it.operatorLat!! to it.operatorLng!!
        }
        val type = infos.firstNotNullOfOrNull { it.uaType }
        val loc = infos.firstOrNull { it.lat != null } ?: run {
            // csak típus jött a pozíció előtt — azt azért jelöljük
            type?.let { t -> _seen.update { m -> m[id]?.let { m + (id to it.copy(uaType = t)) } ?: m } }
            return
        }
        val prev = _seen.value[id]
        // A missing type in this batch keeps the previously seen type, while RSSI, timestamp and
        // source always come from this message.
        val s = Seen(
            id, type ?: prev?.uaType,
            loc.lat!!, loc.lng!!, loc.alt, loc.heading, loc.speed,
            rssi, System.currentTimeMillis(), via,
            operator[id]?.first, operator[id]?.second,
        )
        _seen.update { it + (id to s) }
        upload(s)
    }

    /** Az észlelést felküldi a szervernek a kiválasztott SAR-csoport drónjaként. */
    private fun upload(s: Seen, source: String = "remoteid", model: String = RemoteId.typeName(s.uaType), battery: Int? = null) {
        // Nothing is sent without a selected SAR group or in offline mode.
        val group = repo.selectedGroup.value?.takeIf { it.isSar } ?: return
        if (repo.offlineMode.value) return
        val now = System.currentTimeMillis()
        // The timestamp is recorded before sending, so a failed send still blocks the next two
        // seconds: sightings at 0 s, 1.5 s and 2.1 s upload only the first and the last.
        if (now - (lastUpload[s.id] ?: 0L) < 2_000) return // drónonként legfeljebb 2 mp-enként
        lastUpload[s.id] = now
        // Send failures are swallowed, and optional fields are left out rather than sent as null.
        scope.launch {
            runCatching {
                repo.api.sendSarDrone(group.id, buildJsonObject {
                    put("id", s.id)
                    put("source", source)
                    put("model", model)
                    if (battery != null) put("battery", battery)
                    put("lat", s.lat); put("lng", s.lng)
                    s.alt?.let { put("alt", it) }
                    s.heading?.let { put("heading", it) }
                    s.speed?.let { put("speed", it) }
                })
            }
        }
    }

    companion object {
        const val POTENSIC_ID = "Potensic Atom 2"
        val ODID_UUID: ParcelUuid = ParcelUuid.fromString("0000fffa-0000-1000-8000-00805f9b34fb")
    }
}
