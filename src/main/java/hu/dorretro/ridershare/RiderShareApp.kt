/*
 * Wires up the app's shared services once per process and exposes them to any Context. onCreate
 * first installs the crash logger and the map settings. It then builds the repository and the
 * services that need it, starts background watchers and revives the mesh radio if permissions
 * allow. Walkie, drones and mesh are built lazily on first access. The Context extension
 * properties are the common way to reach all of these.
 */
package hu.dorretro.ridershare

import android.app.Application
import android.content.Context
import hu.dorretro.ridershare.dash.DashAuto
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.drone.DroneHub
import hu.dorretro.ridershare.mesh.MeshBridge
import hu.dorretro.ridershare.nav.Navigator
import hu.dorretro.ridershare.ui.LinkCapture
import hu.dorretro.ridershare.ui.hasMeshPermissions
import hu.dorretro.ridershare.update.Updater
import hu.dorretro.ridershare.voice.Walkie
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.osmdroid.config.Configuration
import org.osmdroid.mapsforge.MapsForgeTileSource

class RiderShareApp : Application() {
    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var repository: RiderRepository
        private set
    lateinit var updater: Updater
        private set
    lateinit var navigator: Navigator
        private set

    // Az egesz appra kiterjedo hatokor: supervisor job a fo szalon.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Lusta: elso hasznalatkor jonnek letre.
    val walkie: Walkie by lazy { Walkie(this, repository) }
    /**
     * Like walkie, built only on first access; it needs repository, so it must not be touched
     * before onCreate assigns it.
     */
    val drones: DroneHub by lazy { DroneHub(this, repository) }
    val mesh: MeshBridge by lazy { MeshBridge(this, repository) }

    override fun onCreate() {
        super.onCreate()
        // Runs first so that failures during the rest of startup are also logged.
        recordCrashes(this)
        configureMaps(this)
        repository = RiderRepository(this, appScope)
        // The lambda reads the server URL each time it is called, so later changes to the setting
        // reach the updater.
        updater = Updater(this) { repository.serverUrl.value }
        navigator = Navigator(this, repository)
        DashAuto.start(this)
        LinkCapture.watchClipboard(this)
        // A mesh mindig letrejon, a radio csak engedelyekkel indul ujra.
        val bridge = mesh
        // Reading mesh forces the lazy bridge to be built even without permissions.
        if (hasMeshPermissions(this)) bridge.radio.resume()
    }
}

/**
 * Osszeomlaskor a kivetel elejet a "diag" beallitasok naplojaba irja,
 * majd tovabbadja az elozo kezelonek.
 */
internal fun recordCrashes(app: RiderShareApp) {
    // Captured before replacing it, so the new handler can chain to it.
    val fallback = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, t ->
        runCatching {
            val p = app.getSharedPreferences("diag", Context.MODE_PRIVATE)
            // Drops the year and the 'T', keeping month-day and time; with zero seconds,
            // LocalDateTime.toString shows only hours and minutes.
            val ts = LocalDateTime.now().withNano(0).toString().replace('T', ' ').substring(5)
            val text = (listOf("$ts ÖSSZEOMLÁS (${thread.name}): $t") +
                    t.stackTrace.take(8).map { "$ts   at $it" } +
                    listOfNotNull(t.cause?.let { "$ts   ok: $it" }))
                .joinToString("\n")
            // csak az utolso 30 nem ures sor marad meg
            val kept = ((p.getString("log", null).orEmpty() + "\n" + text).lines())
                .filter { it.isNotBlank() }
                .takeLast(30)
            // commit writes synchronously, so the log is stored before the previous handler may
            // end the process.
            p.edit().putString("log", kept.joinToString("\n")).commit()
        }
        // When no previous handler existed, the exception stops here after logging.
        fallback?.uncaughtException(thread, t)
    }
}

/**
 * Offline terkep: az osmdroid alapkonyvtara es csempe-cache-e, valamint a mapsforge forras beallitasa.
 */
internal fun configureMaps(app: RiderShareApp) {
    val cfg = Configuration.getInstance()
    cfg.load(app, app.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    // Falls back to internal storage when external storage is unavailable.
    val base = File(app.getExternalFilesDir(null) ?: app.filesDir, "osmdroid")
    base.mkdirs()
    cfg.osmdroidBasePath = base
    cfg.osmdroidTileCache = File(base, "tiles").apply { mkdirs() }
    cfg.userAgentValue = "RiderShare/0.2.379 (hu.dorretro.ridershare)"
    // cache: a szabad hely (a mar foglalttal egyutt) 90%-a, de legalabb 500 MB
    val free = base.usableSpace + base.walkTopDown().sumOf { if (it.isFile) it.length() else 0L }
    // The 500 MB floor applies even when the disk has less space than that.
    cfg.tileFileSystemCacheMaxBytes = (free * 0.9).toLong().coerceAtLeast(500L * 1024 * 1024)
    // Trimming stops at 95% of the cap, leaving some headroom before the next trim.
    cfg.tileFileSystemCacheTrimBytes = (cfg.tileFileSystemCacheMaxBytes * 0.95).toLong()
    cfg.expirationOverrideDuration = 365L * 24 * 60 * 60 * 1000 // egy ev: a letoltott csempek sokaig ervenyesek
    MapsForgeTileSource.createInstance(app)
}

/**
 * Casting the applicationContext throws ClassCastException if it is not a RiderShareApp, and so do
 * the other extension properties below.
 */
val Context.repository: RiderRepository
    get() = (applicationContext as RiderShareApp).repository

val Context.updater: Updater
    get() = (applicationContext as RiderShareApp).updater

val Context.navigator: Navigator
    get() = (applicationContext as RiderShareApp).navigator

val Context.walkie: Walkie
    get() = (applicationContext as RiderShareApp).walkie

val Context.drones: DroneHub
    get() = (applicationContext as RiderShareApp).drones

val Context.mesh: MeshBridge
    get() = (applicationContext as RiderShareApp).mesh
