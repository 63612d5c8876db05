/*
 * Runs the foreground service that links the phone to a paired motorcycle dash: each start reads
 * the saved pairing, enters the foreground, takes wake and Wi-Fi locks, optionally follows
 * location, picks a video source and brings up DashWifi. When DashWifi reports a link, a
 * PxcSession is created; that session calls back through the Host methods to get an encoder,
 * report link state, profile, streaming and touches. A five-second tuning loop adjusts the encoder
 * bitrate from frame drops and thermal state. Status and the latest position live in companion
 * StateFlows, so observers can read them even while no service instance exists. shutdown() tears
 * everything down in one place and is reused by stop, restart, destroy and dash loss.
 */
package hu.dorretro.ridershare.dash

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.location.LocationShareService
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A motor kijelzőjével tartott kapcsolat előtérszolgáltatása.
 */
class DashService : LifecycleService(), DashWifi.Listener, PxcSession.Host {

    /**
     * Main-looper handler; callbacks that may arrive on other threads post through it so that
     * source, buttons and notification work runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wifi: DashWifi? = null
    private var session: PxcSession? = null
    private var buttons: DashButtons? = null
    private var source: DashSource? = null

    /**
     * Guards only swaps of the encoder field, so that prepareEncoder and releaseEncoder cannot
     * both take and release the same instance.
     */
    private val encoderLock = Any()

    /**
     * Volatile so that currentEncoder() and the tuning loop can read it without the lock.
     */
    @Volatile
    private var encoder: VideoEncoder? = null
    private lateinit var store: DashStore
    private var pairing: DashPairing? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var tuningJob: Job? = null
    /**
     * Bitrate multiplier driven by frame drops, kept between 0.4 and 1.0 by the tuning loop; it is
     * not reset by shutdown().
     */
    private var linkFactor = 1.0

    override fun onCreate() {
        super.onCreate()
        store = DashStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            // The stop path tears down first and then goes through stopNow(), which briefly enters
            // the foreground before stopping.
            ACTION_STOP -> {
                DashAuto.onUserStop()
                shutdown()
                return stopNow()
            }
            // Unknown command names are ignored, since valueOf throws and runCatching turns that
            // into null; with no source nothing is forwarded.
            ACTION_COMMAND -> {
                intent.getStringExtra(EXTRA_COMMAND)?.let { raw ->
                    runCatching { DashCommand.valueOf(raw) }.getOrNull()?.let { source?.command(it) }
                }
                // A command arriving while no link is running would otherwise leave an idle
                // started service behind, so it is stopped at once.
                return if (wifi == null) stopNow() else START_NOT_STICKY
            }
        }

        val pairing = store.pairing
        // Without a saved pairing there is nothing to connect to.
        if (pairing == null) return stopNow()
        // A second start while running rebuilds everything from scratch instead of stacking a
        // second link.
        if (wifi != null) shutdown()

        logEnvironment(pairing)

        // The stored mode can be downgraded below, so it is copied into a local rather than
        // written back to the store.
        var mode = store.mode
        val projectionData = if (mode == DashMode.MIRROR && intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_PROJECTION_DATA, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(EXTRA_PROJECTION_DATA)
            }
        } else {
            null
        }
        // The projection code is only meaningful together with projection data; 0 is used when
        // absent.
        val projectionCode = intent?.getIntExtra(EXTRA_PROJECTION_CODE, 0) ?: 0
        var modeError: String? = null
        // Mirroring needs the screen-capture grant delivered in the start intent; without it the
        // DirtPing view is used and the reason is shown as the status error.
        if (mode == DashMode.MIRROR && projectionData == null) {
            mode = DashMode.DIRTPING
            modeError = "A tükrözéshez engedély kell – a DirtPing nézet megy helyette."
        }

        var hasLocation = LocationShareService.hasLocationPermission(this)
        // The foreground type mask must list every kind of work the service will do; e.g. with
        // location permission and projection data it is CONNECTED_DEVICE | LOCATION |
        // MEDIA_PROJECTION.
        var fgs = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        if (hasLocation) fgs = fgs or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        if (projectionData != null) fgs = fgs or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION

        // Ha az előtérbe lépés nem sikerül, és helymeghatározás is kellett volna,
        // egyszer a nélkül próbálkozunk újra.
        var startError: Exception? = null
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification("Indítás…"), fgs)
        } catch (e: Exception) {
            startError = e
            // When location was not in the mask, alone equals fgs, no retry is made and the
            // original error stands.
            val alone = if (hasLocation) {
                fgs and ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION.inv()
            } else {
                fgs
            }
            // The retry keeps the other types; e.g. CONNECTED_DEVICE | LOCATION becomes
            // CONNECTED_DEVICE.
            val recovered = alone != fgs && runCatching {
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, buildNotification("Indítás…"), alone,
                )
            }.isSuccess
            // On recovery location updates are skipped for this run, because the service is not
            // running as a location service.
            if (recovered) {
                DashLog.w(TAG, "Előtérbe lépés helymeghatározás nélkül (háttérből indult): ${e.message}")
                hasLocation = false
                startError = null
            }
        }
        // If neither attempt succeeded the service reports the reason in the shared status and
        // stops without starting any link work.
        if (startError != null) {
            DashLog.w(TAG, "Előtérbe lépés sikertelen: ${startError.message}")
            _status.value = DashStatus(error = "A kijelző kapcsolat nem indítható: ${startError.message}")
            stopSelf()
            return START_NOT_STICKY
        }

        // Stored only after the foreground start succeeded; onLinkUp relies on it being set.
        this.pairing = pairing
        // Hotspot is flagged only for a phone-hotspot pairing with an empty password.
        val hotspot = pairing.phoneHotspot && pairing.password.isEmpty()
        _status.value = DashStatus(
            running = true,
            mode = mode,
            error = modeError,
            hotspot = hotspot,
        )
        // Locks are taken before Wi-Fi starts, so the CPU and radio stay awake while the screen is
        // off.
        acquireLocks()
        if (hasLocation) startLocation()

        // The source is chosen by the presence of projection data rather than by mode; the data is
        // only read when the stored mode is MIRROR.
        val src: DashSource = if (projectionData != null) {
            MirrorSource(this, projectionCode, projectionData) { msg ->
                handler.post { setError(msg) }
            }
        } else {
            DirtPingSource(
                this,
                lifecycleScope,
                fix,
            )
        }
        this.source = src

        // Button commands are posted so they reach the current source on the main thread, even
        // after it has been replaced.
        buttons = DashButtons(this) { cmd -> handler.post { source?.command(cmd) } }

        // DashWifi reports back through the Listener methods of this service.
        val w = DashWifi(this, pairing, store, store.transport, this)
        w.start()
        wifi = w
        // Tuning runs for the whole link but does nothing until an encoder exists.
        startTuning()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    /**
     * Each step clears its field so shutdown() can run twice in a row, e.g. from onDashGone and
     * later onDestroy.
     */
    private fun shutdown() {
        wifi?.stop()
        wifi = null
        session?.stop()
        session = null
        buttons?.release()
        buttons = null
        source?.release()
        source = null
        releaseEncoder()
        // Updates are removed only if the request was registered successfully.
        if (locationOn) runCatching { fused.removeLocationUpdates(locationCallback) }
        locationOn = false
        releaseLocks()
        tuningJob?.cancel()
        tuningJob = null
        // The reset keeps the rival flag, and it keeps the last error while rival is set or when the
        // link never ran (a refused start shows why).
        _status.value = DashStatus(rival = _status.value.rival, error = _status.value.error.takeIf { _status.value.rival || !_status.value.running })
        // Leaves the foreground and removes the ongoing notification; it may throw if the service
        // never entered the foreground.
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
    }

    /**
     * Both locks are non-reference-counted, so one release frees each regardless of how many
     * acquires happened.
     */
    private fun acquireLocks() {
        val pm = getSystemService(PowerManager::class.java)
        wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DirtPing:dash")
            ?.apply { setReferenceCounted(false); acquire() }
        val wm = applicationContext.getSystemService(WifiManager::class.java)
        // Low-latency Wi-Fi mode keeps the radio responsive for the video stream; acquire failures
        // are swallowed and the link continues without it.
        wifiLock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "DirtPing:dash")
            ?.apply { setReferenceCounted(false); runCatching { acquire() } }
    }

    /**
     * Only held locks are released, so calling this with nothing acquired is harmless.
     */
    private fun releaseLocks() {
        wakeLock?.let { if (it.isHeld) runCatching { it.release() } }
        wakeLock = null
        wifiLock?.let { if (it.isHeld) runCatching { it.release() } }
        wifiLock = null
    }

    /**
     * True only while a location request is registered.
     */
    private var locationOn = false
    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    /**
     * Each update replaces the shared fix; speed, heading and accuracy are null when the platform
     * location lacks them.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val l = result.lastLocation ?: return
            _fix.value = Fix(
                lat = l.latitude,
                lng = l.longitude,
                speed = if (l.hasSpeed()) l.speed.toDouble() else null,
                heading = if (l.hasBearing()) l.bearing.toDouble() else null,
                accuracy = if (l.hasAccuracy()) l.accuracy.toDouble() else null,
            )
        }
    }

    /**
     * Asks for a high-accuracy update about every second, accepting them as often as every half
     * second.
     */
    private fun startLocation() {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000)
            .setMinUpdateIntervalMillis(500)
            .build()
        // Delivered on the main looper; a throwing request leaves locationOn false, so shutdown()
        // will not try to remove it.
        locationOn = runCatching {
            fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        }.isSuccess
    }

    private fun startTuning() {
        tuningJob?.cancel()
        tuningJob = lifecycleScope.launch {
            val pm = getSystemService(PowerManager::class.java)
            while (isActive) {
                delay(5_000)
                // Skips the round while no encoder exists, e.g. before the dash asks for video.
                val enc = encoder ?: continue
                // Takes and resets the drop counter, so each round sees only drops from the last
                // five seconds.
                val drops = enc.dropped.getAndSet(0)
                // Eight or more drops cut the factor by 20%, otherwise it recovers by 0.05; e.g.
                // 1.0 → 0.8 → 0.64, and recovery from 0.4 back to 1.0 takes twelve quiet rounds,
                // one minute.
                linkFactor = if (drops >= 8) maxOf(0.4, linkFactor * 0.8)
                else minOf(1.0, linkFactor + 0.05)
                // Uses the platform thermal status levels: none or light keep full rate, moderate
                // 0.8, severe 0.6, anything hotter 0.5.
                val thermalFactor = when (pm?.currentThermalStatus ?: 0) {
                    0, 1 -> 1.0
                    2 -> 0.8
                    3 -> 0.6
                    else -> 0.5
                }
                // The stricter factor applies to the encoder's base bitrate, so cuts do not
                // compound; e.g. 4,000,000 × min(0.8, 0.64) = 2,560,000, while 1,000,000 × 0.4 =
                // 400,000 is raised to 600,000.
                val bps = (enc.params.bitrate * minOf(thermalFactor, linkFactor)).toInt()
                    .coerceAtLeast(600_000)
                enc.setBitrate(bps)
                // Frames keep their previous value when no session exists.
                _status.update { it.copy(bitrate = bps, frames = session?.framesServed ?: it.frames) }
            }
        }
    }

    /**
     * A null message clears the error without logging.
     */
    private fun setError(message: String?) {
        message?.let { DashLog.add("HIBA: $it") }
        _status.update { it.copy(error = message) }
        updateNotification()
    }

    private fun updateNotification() {
        val s = _status.value
        // Streaming wins, with the size appended only once a width is known; otherwise link text
        // if any, else the Wi-Fi text.
        val line = when {
            s.streaming -> "Kép a kijelzőn" + (s.width.takeIf { it > 0 }?.let { " (${s.width}×${s.height})" } ?: "")
            s.link.isNotEmpty() -> s.link
            else -> s.wifi
        }
        runCatching {
            getSystemService(NotificationManager::class.java)!!
                .notify(NOTIFICATION_ID, buildNotification(line))
        }
    }

    /**
     * Creating the channel again with the same id is a no-op on Android, so this can run on every
     * update.
     */
    private fun buildNotification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, tr("Motor kijelző"), NotificationManager.IMPORTANCE_LOW),
        )
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, DashActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, DashService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr("🏍 Motor kijelző"))
            .setContentText(tr(text))
            .setContentIntent(open)
            .addAction(0, tr("Leállítás"), stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * A naplóba írja a telefon, a hálózat, az engedélyek és a párosított kijelző adatait.
     */
    private fun logEnvironment(p: DashPairing) {
        // Used only to write diagnostics at each start; the password is logged as a length, never
        // its value.
        val wm = applicationContext.getSystemService(WifiManager::class.java)
        val lm = getSystemService(LocationManager::class.java)
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm?.let { it.getNetworkCapabilities(it.activeNetwork) }

        // Produces e.g. "NEARBY_WIFI_DEVICES=igen FINE_LOCATION=nem POST_NOTIFICATIONS=igen".
        val perms = buildList {
            listOf(
                "NEARBY_WIFI_DEVICES" to android.Manifest.permission.NEARBY_WIFI_DEVICES,
                "FINE_LOCATION" to android.Manifest.permission.ACCESS_FINE_LOCATION,
                "POST_NOTIFICATIONS" to android.Manifest.permission.POST_NOTIFICATIONS,
            ).forEach { (name, perm) ->
                val ok = ContextCompat.checkSelfPermission(this@DashService, perm) ==
                    PackageManager.PERMISSION_GRANTED
                add("$name=${if (ok) "igen" else "nem"}")
            }
        }.joinToString(" ")

        DashLog.add("---- indítás ----")
        DashLog.add(
            "Telefon: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
                "(SDK ${Build.VERSION.SDK_INT}), app 0.2.379",
        )
        // Active transports are joined with "+", e.g. Wi-Fi+VPN, and the fixed "nincs" text is
        // written when there are no capabilities.
        DashLog.add(
            "Wi-Fi be: ${wm?.isWifiEnabled}, helymeghatározás be: ${lm?.isLocationEnabled}, " +
                "aktív hálózat: ${
                    caps?.let { c ->
                        listOfNotNull(
                            "Wi-Fi".takeIf { c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) },
                            "mobil".takeIf { c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) },
                            "VPN".takeIf { c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) },
                        ).joinToString("+")
                    } ?: "nincs"
                }",
        )
        DashLog.add("Engedélyek: $perms")
        DashLog.add(
            "Kijelző: ${p.label}, ssid=${p.ssid}, jelszó=" +
                (if (p.password.isEmpty()) "nincs" else "${p.password.length} karakter") +
                ", action=${p.action}, model=${p.modelId}, mac=${p.mac}" +
                ", mód=${store.mode}, Wi-Fi mód=${store.transport}",
        )
    }

    // ---- DashWifi.Listener ----
    override fun onWifiStatus(text: String) {
        // Wi-Fi progress text is shown in the notification when there is no link text.
        DashLog.add("Wi-Fi: $text")
        _status.update { it.copy(wifi = text) }
        updateNotification()
    }

    override fun onLinkUp(link: DashLink) {
        DashLog.add(
            "Kapcsolat fel: ${link.kind} telefon=${link.phoneIp.hostAddress} kijelző=${link.dashIp?.hostAddress}",
        )
        // Without a pairing, no session can be built and the link is ignored.
        val pairing = this.pairing ?: return
        // Only one session exists at a time; the previous one is stopped before the new one
        // starts.
        session?.stop()
        // A fresh link clears any earlier error and the rival flag.
        _status.update { it.copy(wifiUp = true, error = null, rival = false) }
        val newSession = PxcSession(this, link, pairing, store, this)
        newSession.start()
        session = newSession
    }

    override fun onLinkLost() {
        DashLog.add("Kapcsolat megszakadt")
        session?.stop()
        session = null
        // The encoder belongs to the lost session; the next session prepares its own through
        // prepareEncoder.
        releaseEncoder()
        _status.update { it.copy(wifiUp = false, streaming = false, linkState = LinkState.IDLE, link = "") }
        updateNotification()
    }

    /**
     * Wi-Fi errors go through the same path as other errors, so they are logged and shown.
     */
    override fun onWifiError(text: String) = setError(text)

    /**
     * The dash is unreachable, so the whole service ends rather than waiting for a reconnect.
     */
    override fun onDashGone() {
        DashLog.i(TAG, "Leállás: a kijelző nem érhető el")
        shutdown()
        stopSelf()
    }

    // ---- PxcSession.Host ----
    override fun onLinkState(state: LinkState, text: String) {
        DashLog.add("Állapot: $state – $text")
        // ERROR puts its text into the error field, STREAMING clears it, and other states leave it
        // unchanged.
        _status.update {
            it.copy(linkState = state, link = text, error = if (state == LinkState.ERROR) text else if (state == LinkState.STREAMING) null else it.error)
        }
        handler.post { updateNotification() }
    }

    /**
     * Reuses the current encoder when the size matches, ignoring new params; otherwise it builds
     * one and swaps it in under the lock.
     */
    override fun prepareEncoder(width: Int, height: Int, params: VideoParams): VideoEncoder? =
        synchronized(encoderLock) {
            val old = encoder
            // Returns from prepareEncoder from inside the synchronized block, keeping the existing
            // encoder.
            if (old != null && old.width == width && old.height == height) return old
            val created = try {
                VideoEncoder(width, height, params)
            } catch (e: Exception) {
                DashLog.w(TAG, "Kódoló hiba: ${e.message}")
                setErrorAsync("A videókódoló nem indul: ${e.message}")
                null
            }
            // A failed build still replaces the old encoder with null, so currentEncoder() reports
            // none and the old one is released below.
            encoder = created
            _status.update { it.copy(width = width, height = height, bitrate = params.bitrate) }
            // The source is attached on the main thread, and only if this encoder is still current
            // when the post runs; a newer swap or release skips it.
            handler.post {
                if (created != null && encoder === created) {
                    source?.attach(created.inputSurface, width, height)
                }
                // The old encoder is released on its own thread after the new surface is attached.
                old?.let { stale -> kotlin.concurrent.thread(name = "dash-encoder-release") { stale.release() } }
            }
            created
        }

    /** A service started for the foreground must go there before it may stop. */
    private fun stopNow(): Int {
        // The type is CONNECTED_DEVICE only, which needs no location or projection grant.
        runCatching { ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification("Leállítás…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) }
        stopSelf()
        return START_NOT_STICKY
    }

    /**
     * For callers that may be off the main thread, such as prepareEncoder.
     */
    private fun setErrorAsync(message: String) = handler.post { setError(message) }

    /**
     * Reads the volatile field without taking the lock.
     */
    override fun currentEncoder(): VideoEncoder? = encoder

    private fun releaseEncoder() {
        // The field is cleared under the lock; the release itself runs outside it.
        val old = synchronized(encoderLock) { encoder.also { encoder = null } }
        if (old != null) {
            // A kódoló elengedése külön szálon fut, nem a főszálon.
            kotlin.concurrent.thread(name = "dash-encoder-release") { old.release() }
        }
    }

    /**
     * The profile name is stored at once; applying it to the source is posted to the main thread.
     */
    override fun onProfile(profile: DashProfile) {
        _status.update { it.copy(profile = profile.name) }
        handler.post { source?.setProfile(profile) }
    }

    /**
     * Buttons are told only when streaming starts, not when it stops.
     */
    override fun onStreaming(started: Boolean) {
        _status.update { it.copy(streaming = started) }
        handler.post {
            if (started) buttons?.onStreamingStarted()
            updateNotification()
        }
    }

    /**
     * Touch events from the dash are replayed on the current source on the main thread.
     */
    override fun onTouch(action: Int, x: Int, y: Int, pointer: Int) {
        handler.post { source?.touch(action, x, y, pointer) }
    }

    /**
     * Only sets the flag; shutdown() keeps it so the UI can still show why the link ended.
     */
    override fun onRivalApp() {
        _status.update { it.copy(rival = true) }
    }

    companion object {
        private const val TAG = "DashService"
        private const val CHANNEL_ID = "dash_link"
        private const val NOTIFICATION_ID = 41

        /** A hivatalos CFMOTO-alkalmazás csomagneve. */
        const val OFFICIAL_APP = "com.cfmoto.cfmotointernational"
        private const val ACTION_STOP = "hu.dorretro.ridershare.dash.STOP"
        private const val ACTION_COMMAND = "hu.dorretro.ridershare.dash.COMMAND"
        private const val EXTRA_COMMAND = "command"
        private const val EXTRA_PROJECTION_CODE = "projection_code"
        private const val EXTRA_PROJECTION_DATA = "projection_data"

        /**
         * Held in the companion, so the last status outlives the service and a new instance starts
         * from it.
         */
        private val _status = MutableStateFlow(DashStatus())
        val status: StateFlow<DashStatus> = _status.asStateFlow()

        /** A telefon legutóbbi helyadata a kijelző számára. */
        private val _fix = MutableStateFlow<Fix?>(null)
        /**
         * Passed to the DirtPing source; it keeps the last position after location updates stop.
         */
        val fix: StateFlow<Fix?> = _fix.asStateFlow()

        /**
         * Indítja a szolgáltatást. `projectionData` a képernyőtükrözés
         * engedélyének Intent-je.
         */
        fun start(
            context: Context,
            projectionCode: Int = 0,
            projectionData: Intent? = null,
        ): Boolean {
            // Returns false if the start call throws; without projection data the intent has no
            // action, so onStartCommand takes the full start path.
            return runCatching {
                val intent = Intent(context, DashService::class.java).apply {
                    if (projectionData != null) {
                        putExtra(EXTRA_PROJECTION_CODE, projectionCode)
                        putExtra(EXTRA_PROJECTION_DATA, projectionData)
                    }
                }
                ContextCompat.startForegroundService(context, intent)
            }.isSuccess
        }

        /** Leállítja a szolgáltatást. */
        fun stop(context: Context) {
            // Sent as a plain start; onStartCommand handles the stop action even on a fresh
            // instance, where stopNow() satisfies the foreground rule.
            runCatching {
                context.startService(
                    Intent(context, DashService::class.java).setAction(ACTION_STOP),
                )
            }
        }

        /**
         * The command travels by name and is parsed back with valueOf in onStartCommand.
         */
        fun command(context: Context, cmd: DashCommand) {
            runCatching {
                context.startService(
                    Intent(context, DashService::class.java)
                        .setAction(ACTION_COMMAND)
                        .putExtra(EXTRA_COMMAND, cmd.name),
                )
            }
        }
    }
}
