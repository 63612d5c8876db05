/*
 * Keeps map data for offline use in two ways: whole-region .map files fetched through the system
 * DownloadManager into the app's external "maps" folder, and tile prefetching into osmdroid's
 * SQLite tile cache for an area or along a route. Region downloads land as ".part" files, and
 * finishDownloads renames them once the DownloadManager no longer lists a pending, running or
 * paused entry for that region's URL; a pass that renames something, or a delete, bumps the
 * version flow. All tile downloads report through the shared area flow, where Running blocks a
 * second start. OSM tile lists come from osmTilesForArea or osmTilesForRoute and are fetched by
 * two coroutines that share one queue.
 */
package hu.dorretro.ridershare.map

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex

/**
 * Offline térképek: Mapsforge régiófájlok letöltése a DownloadManagerrel,
 * valamint terület- és útvonal-alapú tile-előtöltés (OSM, műhold, topo).
 */
object OfflineMaps {

    /**
     * Joined with each region's id to build its download URL. state and finishDownloads find
     * in-flight downloads by comparing against that exact URL string.
     */
    private const val BASE = "https://download.mapsforge.org/maps/v5/europe/"

    /**
     * id names both the local file "<id>.map" and its temporary "<id>.map.part"; url is the key
     * used to match DownloadManager entries.
     */
    data class Region(val id: String, val name: String, val approxMb: Int, val url: String)

    val regions: List<Region> = listOf(
        Region("hungary", "Magyarország", 290, "${BASE}hungary.map"),
        Region("austria", "Ausztria", 700, "${BASE}austria.map"),
        Region("slovakia", "Szlovákia", 230, "${BASE}slovakia.map"),
        Region("slovenia", "Szlovénia", 130, "${BASE}slovenia.map"),
        Region("croatia", "Horvátország", 220, "${BASE}croatia.map"),
        Region("romania", "Románia", 420, "${BASE}romania.map"),
        Region("serbia", "Szerbia", 170, "${BASE}serbia.map"),
        Region("ukraine", "Ukrajna", 600, "${BASE}ukraine.map"),
        Region("czech-republic", "Csehország", 750, "${BASE}czech-republic.map"),
        Region("poland", "Lengyelország", 1500, "${BASE}poland.map"),
        Region("germany", "Németország", 3800, "${BASE}germany.map"),
        Region("italy", "Olaszország", 2200, "${BASE}italy.map"),
        Region("bosnia-herzegovina", "Bosznia-Hercegovina", 140, "${BASE}bosnia-herzegovina.map"),
        Region("montenegro", "Montenegró", 40, "${BASE}montenegro.map"),
        Region("bulgaria", "Bulgária", 260, "${BASE}bulgaria.map"),
        Region("greece", "Görögország", 380, "${BASE}greece.map"),
    )

    /**
     * state picks these in order: Ready if a non-empty file exists, else Downloading if the queue
     * has a matching entry, else Missing.
     */
    sealed interface RegionState {
        data object Missing : RegionState
        data class Downloading(val percent: Int) : RegionState
        data class Ready(val sizeMb: Long) : RegionState
    }

    /**
     * Calls mkdirs on every call, so callers can write into the folder without checking that it
     * exists.
     */
    private fun dir(context: Context) = File(context.getExternalFilesDir(null), "maps").apply { mkdirs() }

    private fun file(context: Context, region: Region) = File(dir(context), "${region.id}.map")

    /** Minden fájlváltozáskor (kész letöltés, törlés) eggyel nő. */
    private val _version = MutableStateFlow(0)
    /**
     * Collectors can watch this to refresh region lists after finishDownloads or delete change
     * files on disk.
     */
    val version: StateFlow<Int> = _version.asStateFlow()

    fun isMetered(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        return cm.isActiveNetworkMetered
    }

    /** A már letöltött, nem üres .map fájlok. */
    fun files(context: Context): List<File> =
        regions.map { file(context, it) }.filter { it.exists() && it.length() > 0 }

    fun state(context: Context, region: Region): RegionState {
        val f = file(context, region)
        // Size is whole MiB, truncated: a 300,000,000-byte file gives 286.
        if (f.exists() && f.length() > 0) return RegionState.Ready(f.length() / (1024 * 1024))
        // Folyamatban lévő letöltés a DownloadManager queue-jából.
        val dm = context.getSystemService(DownloadManager::class.java)!!
        // The status flags are bits, so OR-ing them makes the query return entries in any of the
        // three states.
        val cursor = dm.query(
            DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED,
            ),
        )
        cursor.use {
            while (it.moveToNext()) {
                val uri = it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
                if (uri == region.url) {
                    val got = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // For example, 50 MB received of 200 MB gives 25. When the total is not yet
                    // known (not positive), 0 is shown instead of dividing.
                    return RegionState.Downloading(if (total > 0) (got * 100 / total).toInt() else 0)
                }
            }
        }
        return RegionState.Missing
    }

    /** Rendszer-szintű letöltés egy .part fájlba, csak Wi-Fi-n. */
    fun download(context: Context, region: Region) {
        val tmp = "${region.id}.map.part"
        // Removes a leftover .part from an earlier attempt before the new request is queued.
        File(dir(context), tmp).delete()
        // Allowed only on Wi-Fi, never on metered or roaming networks, with a notification shown
        // while running and after completion.
        val req = DownloadManager.Request(Uri.parse(region.url))
            .setTitle("RiderShare offline térkép: ${region.name}")
            .setDescription("Offline alaptérkép (Mapsforge)")
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            .setAllowedOverMetered(false)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, "maps", tmp)
        // The id returned by enqueue is not kept; state and finishDownloads locate the download by
        // its URL instead.
        context.getSystemService(DownloadManager::class.java)!!.enqueue(req)
    }

    /** A már nem futó letöltések .part fájljait átnevezi a végleges helyükre. */
    fun finishDownloads(context: Context): Boolean {
        var changed = false
        val dm = context.getSystemService(DownloadManager::class.java)!!
        for (region in regions) {
            val tmp = File(dir(context), "${region.id}.map.part")
            // Only regions with a .part on disk are checked, so regions without one cost no query.
            if (!tmp.exists()) continue
            val running = dm.query(
                DownloadManager.Query().setFilterByStatus(
                    DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED,
                ),
            ).use { c ->
                var found = false
                // The whole cursor is scanned even after a match; found only records whether any
                // entry has this URL.
                while (c.moveToNext()) if (c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) == region.url) found = true
                found
            }
            // Renames only when nothing in the queue still targets the URL and the .part is
            // non-empty; a zero-length or failed rename leaves the .part in place for a later
            // call.
            if (!running && tmp.length() > 0 && tmp.renameTo(file(context, region))) changed = true
        }
        // One increment per call, however many regions were renamed.
        if (changed) _version.value = _version.value + 1
        return changed
    }

    fun delete(context: Context, region: Region) {
        file(context, region).delete()
        // Bumps the version even if no file existed to delete.
        _version.value = _version.value + 1
    }

    // ---- Terület-offline (letöltési gomb): satellite vs. útvonal mentén ----

    const val LARGE_SATELLITE_TILES = 50000

    /**
     * Caps the zoom used by both estimateTopo and downloadTopo, so the estimate and the download
     * cover the same levels.
     */
    private const val TOPO_MAX_ZOOM = 17

    const val OSM_MIN_PREFETCH_ZOOM = 8
    const val OSM_MAX_PREFETCH_ZOOM = 16
    /**
     * The checks compare with > after adding, so results can exceed this cap.
     */
    const val OSM_MAX_TILES = 8000

    /** Útvonal mentén: a pontok és a köztük lévő szakaszok környékén egy 3×3-as
     *  tile-blokk minden egyes zoomon; kb. OSM_MAX_TILES tile-nál megáll. */
    fun osmTilesForRoute(
        points: List<GeoPoint>,
        zoomMin: Int = OSM_MIN_PREFETCH_ZOOM,
        zoomMax: Int = OSM_MAX_PREFETCH_ZOOM,
    ): List<Long> {
        // A set, so the overlapping 3×3 blocks of nearby samples add each tile once.
        val tiles = mutableSetOf<Long>()
        if (points.isEmpty()) return emptyList()
        // Adds the 3×3 block around the tile holding a point; neighbours outside 0..n-1 are
        // dropped, so a point in column 0 yields only columns 0 and 1.
        fun add(z: Int, n: Int, lat: Double, lon: Double) {
            val tx = tileX(lon, z)
            val ty = tileY(lat, z)
            for (x in tx - 1..tx + 1) for (y in ty - 1..ty + 1) {
                if (x in 0 until n && y in 0 until n) tiles.add(MapTileIndex.getTileIndex(z, x, y))
            }
        }
        // zoomMax is clamped to 16; if zoomMin is above the clamp the loop does nothing and the
        // list is empty.
        for (z in zoomMin..min(zoomMax, OSM_MAX_PREFETCH_ZOOM)) {
            val n = 1 shl z
            // Tile-méret fokban (kb. mindkét tengelyen).
            val tileDeg = 360.0 / n
            // Sampling every quarter tile keeps consecutive 3×3 blocks overlapping. At zoom 8 a
            // tile is 1.40625°, the step 0.3515625°; a 1° segment gives sub = 2, sampling at t =
            // 0.5 and 1.0.
            val stepDeg = tileDeg / 4
            // Az első pont környéke.
            add(z, n, points[0].latitude, points[0].longitude)
            for (i in 1 until points.size) {
                val a = points[i - 1]
                val b = points[i]
                val degDelta = max(abs(b.latitude - a.latitude), abs(b.longitude - a.longitude))
                // coerceAtLeast(1) makes even very short segments sample their end point.
                val sub = (degDelta / stepDeg).toInt().coerceAtLeast(1)
                for (s in 1..sub) {
                    val t = s.toDouble() / sub
                    val lat = a.latitude + (b.latitude - a.latitude) * t
                    val lon = a.longitude + (b.longitude - a.longitude) * t
                    add(z, n, lat, lon)
                }
                // The cap is checked once per segment, so a long segment can push the result well
                // past OSM_MAX_TILES before returning.
                if (tiles.size > OSM_MAX_TILES) return tiles.toList()
            }
        }
        return tiles.toList()
    }

    private fun tileX(lonDeg: Double, zoom: Int): Int {
        val n = 1 shl zoom
        // Example: longitude 19.04 at zoom 8 gives 199.04 / 360 × 256 ≈ 141.5, so column 141.
        val x = floor((lonDeg + 180.0) / 360.0 * n).toInt()
        return x.coerceIn(0, n - 1)
    }

    private fun tileY(latDeg: Double, zoom: Int): Int {
        val n = 1 shl zoom
        // Clamping to ±85° keeps tan and 1/cos finite near the poles, where the Mercator y would
        // run off to infinity.
        val rad = Math.toRadians(latDeg.coerceIn(-85.0, 85.0))
        // Standard Web Mercator row: latitude 0 gives ln(1) = 0, so y = n/2, the middle row.
        val y = floor((1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / PI) / 2.0 * n).toInt()
        return y.coerceIn(0, n - 1)
    }

    /**
     * Bounding box → érintett tile-ok listája az OSM XYZ sémáján.
     * Minden tile x,y,z hármasából a MapTileIndex gyárt egy kulcsot.
     */
    fun osmTilesForArea(
        bb: BoundingBox,
        zoomMin: Int = OSM_MIN_PREFETCH_ZOOM,
        zoomMax: Int = OSM_MAX_PREFETCH_ZOOM,
    ): List<Long> {
        val tiles = mutableSetOf<Long>()
        for (z in zoomMin..min(zoomMax, OSM_MAX_PREFETCH_ZOOM)) {
            val x1 = tileX(bb.lonWest, z)
            val x2 = tileX(bb.lonEast, z)
            for (x in x1..x2) {
                // North maps to the smaller row number, so y1 ≤ y2 and the range runs top to
                // bottom.
                val y1 = tileY(bb.latNorth, z)
                val y2 = tileY(bb.latSouth, z)
                for (y in y1..y2) {
                    tiles.add(MapTileIndex.getTileIndex(z, x, y))
                    // Returns as soon as the set passes the cap, so at most OSM_MAX_TILES + 1
                    // tiles.
                    if (tiles.size > OSM_MAX_TILES) return tiles.toList()
                }
            }
        }
        return tiles.toList()
    }

    sealed interface AreaState {
        data object Idle : AreaState
        data class Running(val done: Int, val total: Int) : AreaState
        data class Finished(val total: Int, val errors: Int) : AreaState
    }

    /**
     * One flow shared by the OSM, satellite and topo downloads, so only one of them runs at a
     * time.
     */
    private val _area = MutableStateFlow<AreaState>(AreaState.Idle)
    val area: StateFlow<AreaState> = _area.asStateFlow()

    /**
     * SupervisorJob keeps one failed job from cancelling the scope for later downloads; IO suits
     * the blocking HTTP and database calls.
     */
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefetchJob: Job? = null
    /** The satellite or topo area download under way, for its cancel. */
    private var areaTask: CacheManager.CacheManagerTask? = null

    /** OSM tile-ok letöltése a tile-cache-be, két párhuzamos szállal, állapotjelzéssel. */
    fun downloadOsm(tiles: List<Long>) {
        // Does nothing while any area download is running or for an empty list.
        if (_area.value is AreaState.Running || tiles.isEmpty()) return
        val source = TileSourceFactory.MAPNIK
        val agent = Configuration.getInstance().userAgentValue
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // Set before launching so a second call right away already sees Running.
        _area.value = AreaState.Running(0, tiles.size)
        prefetchJob = prefetchScope.launch {
            val writer = SqlTileWriter()
            val done = AtomicInteger(0)
            val errors = AtomicInteger(0)
            // Both workers poll this queue, so each tile is taken by exactly one of them.
            val queue = ConcurrentLinkedQueue(tiles)
            (1..2).map {
                launch {
                    while (isActive) {
                        val index = queue.poll() ?: break
                        // Tiles already in the cache are not fetched but still count toward done.
                        if (!writer.exists(source, index)) {
                            // Any failure here, such as a network error, a non-success status or a
                            // missing body, adds one error and the worker goes on with the next
                            // tile.
                            runCatching {
                                val req = Request.Builder()
                                    .url(source.getTileURLString(index))
                                    .header("User-Agent", agent)
                                    .build()
                                http.newCall(req).execute().use { response ->
                                    if (!response.isSuccessful) error("HTTP ${response.code}")
                                    val bytes = response.body?.bytes() ?: error("üres válasz")
                                    // Egy évig érvényes a cache-ben.
                                    writer.saveFile(
                                        source,
                                        index,
                                        ByteArrayInputStream(bytes),
                                        System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000,
                                    )
                                }
                            }.onFailure { errors.incrementAndGet() }
                        }
                        // Counts every tile taken from the queue, whether skipped, saved or
                        // failed.
                        val d = done.incrementAndGet()
                        // Progress is published only every 20 tiles, so the last partial batch
                        // shows up only through Finished; after a cancel, none is published.
                        if (d % 20 == 0 && isActive) _area.value = AreaState.Running(d, tiles.size)
                    }
                }
            }.joinAll()
            writer.onDetach()
            // Reached once both workers have drained the queue; total is the full list size,
            // errors the failed fetches.
            _area.value = AreaState.Finished(tiles.size, errors.get())
        }
    }

    /** Csendes OSM előtöltés állapotjelzés nélkül; true, ha minden tile sikerült. */
    suspend fun prefetchOsmQuiet(tiles: List<Long>): Boolean = withContext(Dispatchers.IO) {
        // An empty list counts as full success.
        if (tiles.isEmpty()) return@withContext true
        val source = TileSourceFactory.MAPNIK
        val agent = Configuration.getInstance().userAgentValue
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val writer = SqlTileWriter()
        val errors = AtomicInteger(0)
        val queue = ConcurrentLinkedQueue(tiles)
        try {
            // coroutineScope waits for both workers and rethrows a cancellation from the caller.
            coroutineScope {
                (1..2).map {
                    launch {
                        while (isActive) {
                            val index = queue.poll() ?: break
                            if (!writer.exists(source, index)) {
                                runCatching {
                                    val req = Request.Builder()
                                        .url(source.getTileURLString(index))
                                        .header("User-Agent", agent)
                                        .build()
                                    http.newCall(req).execute().use { response ->
                                        if (!response.isSuccessful) error("HTTP ${response.code}")
                                        val bytes = response.body?.bytes() ?: error("üres válasz")
                                        // Egy évig érvényes a cache-ben.
                                        writer.saveFile(
                                            source,
                                            index,
                                            ByteArrayInputStream(bytes),
                                            System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000,
                                        )
                                    }
                                }.onFailure { errors.incrementAndGet() }
                            }
                        }
                    }
                }.joinAll()
            }
        } finally {
            // The writer is detached even when the workers are cancelled or throw.
            writer.onDetach()
        }
        // Tiles found already cached count as success; only failed fetches make this false.
        errors.get() == 0
    }

    fun cancelDownload() {
        // Cancels whichever download kind is active; the other reference is either null or a task
        // already done.
        prefetchJob?.cancel()
        areaTask?.cancel(true)
        // Only a Running state is reset, so a Finished result stays visible after cancelling.
        if (_area.value is AreaState.Running) _area.value = AreaState.Idle
    }

    fun estimateSatellite(bb: BoundingBox, zoomMin: Int, zoomMax: Int): Int {
        // A throwaway CacheManager is built only to count tiles; nothing is downloaded.
        val tmpManager = CacheManager(SatelliteSource.IMAGERY, SqlTileWriter(), zoomMin, zoomMax)
        return tmpManager.possibleTilesInArea(bb, zoomMin, zoomMax)
    }

    fun downloadSatellite(context: Context, bb: BoundingBox, zoomMin: Int, zoomMax: Int) =
        downloadTiles(context, SatelliteSource.IMAGERY, bb, zoomMin, zoomMax)

    /** A topo réteg legfeljebb TOPO_MAX_ZOOM-ig töltődik. */
    fun estimateTopo(bb: BoundingBox, zoomMin: Int, zoomMax: Int): Int {
        // The same clamp downloadTopo applies, so the estimate matches what would be fetched.
        val zoomLevel: Int = min(zoomMax, TOPO_MAX_ZOOM)
        val tmpManager = CacheManager(TopoSource.TOPO, SqlTileWriter(), zoomMin, zoomLevel)
        return tmpManager.possibleTilesInArea(bb, zoomMin, zoomLevel)
    }

    fun downloadTopo(context: Context, bb: BoundingBox, zoomMin: Int, zoomMax: Int) =
        downloadTiles(context, TopoSource.TOPO, bb, zoomMin, min(zoomMax, TOPO_MAX_ZOOM))

    /** Terület letöltése az osmdroid CacheManagerrel, a háttérben. */
    private fun downloadTiles(ctx: Context, source: ITileSource, holder: BoundingBox, zMin: Int, zMax: Int) {
        // Same guard as downloadOsm: no start while another area download runs.
        if (_area.value is AreaState.Running) return
        val manager = CacheManager(source, SqlTileWriter(), zMin, zMax)
        val totalSoFar = manager.possibleTilesInArea(holder, zMin, zMax)
        // The first Running uses the local count; later updates use the total CacheManager reports
        // through setPossibleTilesInArea.
        _area.value = AreaState.Running(0, totalSoFar)
        areaTask = manager.downloadAreaAsyncNoUI(
            ctx,
            holder,
            zMin,
            zMax,
            object : CacheManager.CacheManagerCallback {
                // Starts at 0, so progress reported before setPossibleTilesInArea shows a zero
                // total.
                private var total = 0

                override fun onTaskComplete() {
                    // A normal finish is reported with no errors.
                    _area.value = AreaState.Finished(total, 0)
                }

                override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) {
                    _area.value = AreaState.Running(progress, total)
                }

                override fun downloadStarted() {}
                override fun setPossibleTilesInArea(total: Int) {
                    this.total = total
                }
                override fun onTaskFailed(errors: Int) {
                    // The CacheManager's error count becomes the Finished errors, with the last
                    // known total.
                    _area.value = AreaState.Finished(total, errors)
                }
            },
        )
    }
}
