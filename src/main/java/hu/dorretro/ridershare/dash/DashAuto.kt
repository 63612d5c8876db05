/*
 * Watches, for the whole process, for the paired display's Wi-Fi network to become visible, then
 * starts DashService in the background. Three triggers feed the same synchronized tick: Wi-Fi
 * scan-result broadcasts, ACL events for the stored motorcycle Bluetooth address, and a 30-second
 * polling loop. Tick checks the pairing data, the enabled preference, whether the service is
 * running, a manual stop, the attempt count and a two-minute spacing before it starts the service.
 * These volatile fields are shared between the receivers and the coroutines. If the start fails, a
 * notification whose tap starts the service is posted once, and it is cleared when the service
 * runs or auto-connect is turned off.
 */
package hu.dorretro.ridershare.dash

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Automatikus Dash-csatlakozás: ha a párosított kijelző Wi-Fi-je **látható**
 * (tehát a motoron a kijelző bekapcsolt, a motor közel), a háttérben
 * csatlakozik. A látható SSID folyamatos kereséssel (≤30 mp), a BT ACL
 * bekapcsolás utáni pillanatban is szkennelünk; kapcsolati kísérlet
 * legfeljebb kétpercenként, ≤3-szor. Ha a háttérből nem indítható,
 * értesítéssel jelez.
 */
object DashAuto {

    private const val TAG = "DashAuto"
    private const val PREFS = "dash"
    private const val KEY = "autoConnect"
    private const val CHANNEL_ID = "dash_auto"
    private const val NOTIFICATION_ID = 42

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the polling loop or the
     * other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var started = false
    /**
     * Time of the last start attempt; tick enforces a 120 s gap from it.
     */
    @Volatile private var lastAttempt = 0L
    /**
     * Start attempts since the last reset; tick stops trying at 3.
     */
    @Volatile private var attempts = 0
    /**
     * True while the availability notification is posted, so notifyAvailable posts it only once
     * until clearNotification runs.
     */
    @Volatile private var notified = false
    @Volatile private var userStopped = false
    /**
     * Last time the SSID was seen; starting at 0 means the first unseen tick without Bluetooth
     * already counts as "gone for more than 3 minutes".
     */
    @Volatile private var lastSeen = 0L

    /**
     * Defaults to true when the preference was never written.
     */
    fun enabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, true)

    fun setEnabled(context: Context, on: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, on).apply()
        // Turning it off removes a pending notification; turning it on starts nothing here, and
        // the next tick picks it up.
        if (!on) clearNotification(context)
    }

    /** A felhasználó kézzel leállította a Dash-t — amíg látszik a párosított
     * kijelző Wi-Fi-je, nem indítjuk újra. */
    fun onUserStop() {
        // Cleared again by any motorcycle Bluetooth connect or disconnect, or by tick after 3
        // minutes without a sighting.
        userStopped = true
    }

    /** Indítja a (process-szintű) figyelést. Idempotens. */
    fun start(context: Context) {
        if (started) return
        started = true
        val app = context.applicationContext

        // Wi-Fi szkennelési eredmény → gyors reagálás.
        runCatching {
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    // Reads the results just delivered; scan = false means the broadcast itself
                    // requests no further scan.
                    scope.launch { runCatching { tick(app, scan = false) } }
                }
            }
            ContextCompat.registerReceiver(
                app, rx,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }

        // BT ACL-esemény: ha a MOTOR Bluetooth-a csatlakozott, valószínűleg
        // a kijelző is bekapcsolt → egy rövid időablakban többször keresünk.
        runCatching {
            val btRx = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    val intent = i ?: return
                    val dev = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    ) ?: return
                    // With no stored Bluetooth address, every ACL event is ignored; otherwise only
                    // the motorcycle's address (case-insensitive) passes.
                    val motor = DashStore(app).btAddress ?: return
                    if (!dev.address.equals(motor, ignoreCase = true)) return
                    when (intent.action) {
                        BluetoothDevice.ACTION_ACL_CONNECTED -> onMotorBluetooth(app, true)
                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> onMotorBluetooth(app, false)
                    }
                }
            }
            ContextCompat.registerReceiver(
                app, btRx,
                IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                    addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                },
                ContextCompat.RECEIVER_EXPORTED,
            )
        }

        // Folyamatos figyelés 30 másodpercenként (5 mp kezdeti várakozás után).
        scope.launch {
            // First check after 5 s, then every 30 s plus however long tick takes.
            delay(5_000)
            while (isActive) {
                // runCatching keeps the loop alive when tick throws; the failure is only logged.
                runCatching { tick(app, scan = true) }
                    .onFailure { DashLog.w(TAG, "Figyelés hiba: ${it.message}") }
                delay(30_000)
            }
        }
    }

    /** Motor-Bluetooth csatlakozáskor/leválásakor (BT ACL-esemény). */
    private fun onMotorBluetooth(app: Context, connected: Boolean) {
        if (connected) {
            DashLog.i(TAG, "A motor Bluetooth-a csatlakozott – a kijelző Wi-Fi-jét keresem")
            btNearAt = System.currentTimeMillis()
            userStopped = false  // a motor újraébredt – minden reset
            attempts = 0
            // Zeroing lastAttempt lifts the 120 s spacing, so the next tick may start the service
            // at once.
            lastAttempt = 0
            // A kijelző Wi-Fi-jét lépcsőzetesen növekvő várakozásokkal
            // keressük, amíg a motor BT csatlakozva van és a Dash nem fut.
            scope.launch {
                // Cumulative check times are 2, 10, 20, 35 and 60 s after connect. Because tick
                // keeps a 120 s gap between attempts, this schedule yields at most one start
                // attempt. Later checks only help when earlier ones didn't see the SSID.
                for (wait in listOf(2_000L, 8_000L, 10_000L, 15_000L, 25_000L)) {
                    delay(wait)
                    // A disconnect sets btNearAt to 0 and ends the schedule early.
                    if (btNearAt == 0L) return@launch
                    if (DashService.status.value.running) return@launch
                    runCatching { tick(app, scan = true) }
                }
            }
        } else {
            // Leválás: a motor valószínűleg leállt → az állapot nullázása.
            DashLog.i(TAG, "A motor Bluetooth-a levált (a motor leállt?)")
            // lastAttempt is kept, so the 120 s spacing still applies after a disconnect.
            btNearAt = 0
            userStopped = false
            attempts = 0
        }
    }

    /** A motor Bluetooth-csatlakozásának ideje (0, ha nincs csatlakozva). */
    @Volatile private var btNearAt = 0L

    /**
     * The receivers, the loop and the Bluetooth schedule can call this at the same time; the lock
     * keeps the check and update of attempts and lastAttempt together.
     */
    @Synchronized
    private fun tick(app: Context, scan: Boolean) {
        val pairing = DashStore(app).pairing ?: return
        // A phone-hotspot pairing also needs a password; without it, nothing happens.
        if (pairing.ssid.isEmpty() || (pairing.phoneHotspot && pairing.password.isEmpty())) return
        if (!enabled(app)) return

        val status = DashService.status.value
        val now = System.currentTimeMillis()
        // A párosított kijelző Wi-Fi-jének 3 percnél hosszabb eltűnése
        // (csatlakozott motor-BT nélkül) nullázza a kézi leállítást és a
        // próbák számát.
        val seen = visible(app, pairing.ssid, scan).also { if (it) lastSeen = now }
        // Example: last seen at t = 0 with Bluetooth disconnected; an unseen tick at t = 181 s
        // resets the manual stop and the attempt count.
        if (!seen && btNearAt == 0L && now - lastSeen > 180_000L) {
            if (userStopped || attempts > 0) {
                DashLog.i(TAG, "A kijelző Wi-Fi-je eltűnt – az automatikus csatlakozás újra él")
            }
            userStopped = false
            attempts = 0
            if (notified) clearNotification(app)
        }

        if (status.running) {
            // Resetting while running gives three fresh attempts after the service stops, unless
            // userStopped was set.
            attempts = 0
            if (notified) clearNotification(app)
            return
        }
        if (!seen) return
        if (userStopped) return                // kézi leállítás után nem indítunk újra
        if (attempts >= 3) return              // legfeljebb 3 próba
        // 120,000 ms is two minutes; with the cap of 3, attempts land at roughly 0, 2 and 4
        // minutes of visibility.
        if (now - lastAttempt < 120_000) return

        // visible also accepts NEARBY_WIFI_DEVICES alone on Android 13+, but starting still
        // requires fine location.
        if (!granted(app, Manifest.permission.ACCESS_FINE_LOCATION)) return

        lastAttempt = now
        // The attempt counts before the start result is known, so failed starts use up the three
        // tries.
        attempts++
        DashLog.i(TAG, "A párosított kijelző (${pairing.ssid}) elérhető – automatikus csatlakozás (${attempts}. próba)")
        // A false result means the service could not start from here, so the user is offered a tap
        // instead.
        if (!DashService.start(app)) {
            DashLog.w(TAG, "Háttérből nem indítható – értesítés a csatlakozáshoz")
            notifyAvailable(app, pairing.label)
        }
    }

    private fun visible(app: Context, ssid: String, scan: Boolean): Boolean {
        val wm = app.getSystemService(WifiManager::class.java) ?: return false
        // Wi-Fi off counts as not seen, which feeds the 3-minute reset in tick.
        if (!wm.isWifiEnabled) return false
        if (!granted(app, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    granted(app, Manifest.permission.NEARBY_WIFI_DEVICES))
        ) return false
        @Suppress("DEPRECATION")
        if (scan) runCatching { wm.startScan() }
        @Suppress("DEPRECATION")
        val results: List<ScanResult> = runCatching { wm.scanResults }.getOrDefault(emptyList())
        // Exact, case-sensitive SSID match.
        return results.any { it.SSID == ssid }
    }

    /** Egyszeri "a kijelzőm elérhető?" ellenőrzés Wi-Fi-szkenneléssel.
     * [true]=látható, [false]=nem, [null]=nem ellenőrizhető (üres SSID,
     * Wi-Fi ki, hiányzó engedély vagy üres szkennelési eredmény). */
    fun seen(context: Context, ssid: String): Boolean? {
        val app = context.applicationContext
        val wm = app.getSystemService(WifiManager::class.java) ?: return null
        if (ssid.isEmpty() || !wm.isWifiEnabled) return null
        if (!granted(app, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    granted(app, Manifest.permission.NEARBY_WIFI_DEVICES))
        ) return null
        @Suppress("DEPRECATION")
        runCatching { wm.startScan() }
        @Suppress("DEPRECATION")
        val results = runCatching { wm.scanResults }.getOrDefault(emptyList())
        // Üres lista szkennelési vakfolt is lehet, nem feltétlenül
        // "nem látszik" → ilyenkor nem tekintjük egyértelműnek.
        if (results.isEmpty()) return null
        return results.any { it.SSID == ssid }
    }

    private fun notifyAvailable(app: Context, label: String) {
        if (notified) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(app, Manifest.permission.POST_NOTIFICATIONS)
        ) return
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        // Re-creating an existing channel with the same ID is allowed by the platform, so it is
        // created on every post.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, tr("Motor kijelző elérhető"), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Request code 2. Tapping starts DashService as a foreground service; FLAG_IMMUTABLE is
        // required for pending intents on Android 12+.
        val tap = PendingIntent.getForegroundService(
            app, 2,
            Intent(app, DashService::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr("🏍 $label elérhető"))
            .setContentText(tr("Koppints a csatlakozáshoz a motor kijelzőjéhez"))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        runCatching { nm.notify(NOTIFICATION_ID, notification) }
        notified = true
    }

    private fun clearNotification(app: Context) {
        // The flag is reset even if cancel throws.
        runCatching { app.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID) }
        notified = false
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
