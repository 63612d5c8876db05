/*
 * Helpers for map overlays: a shared HTTP client, a builder that makes any tile provider
 * translucent, a lookup of the newest weather-radar snapshot path, and providers for radar and
 * protected-area tiles. The radar flow runs in steps: latestRadarPath fetches the index JSON off
 * the main thread, its non-null result goes to radarProvider as the path, and that provider can
 * then be wrapped by transparentTiles to draw over the base map.
 */
package hu.dorretro.ridershare.map

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderArray
import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.views.overlay.TilesOverlay
import java.util.concurrent.TimeUnit

private const val RADAR_MAX_ZOOM = 10

/**
 * Built on first use and shared by every caller, with a 10 s connect timeout and a 20 s read
 * timeout.
 */
internal val http by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}

/** Translucent tile overlay: alpha in [0,1], transparent loading placeholder
 *  (no opaque flash while tiles stream). */
fun transparentTiles(
    provider: MapTileProviderBase,
    context: Context,
    alpha: Float,
): TilesOverlay = TilesOverlay(provider, context).also {
    // Both placeholder colours are transparent, so tiles not yet loaded show the map beneath
    // instead of a grey grid.
    it.setLoadingBackgroundColor(Color.TRANSPARENT)
    it.setLoadingLineColor(Color.TRANSPARENT)
    // Scales only the alpha channel, leaving colours as they are; with alpha 0.5 a fully opaque
    // pixel (255) draws at about 128.
    it.setColorFilter(ColorMatrixColorFilter(ColorMatrix().apply { setScale(1f, 1f, 1f, alpha) }))
}

/** Newest radar snapshot path, or null on any failure. */
suspend fun latestRadarPath(): String? = withContext(Dispatchers.IO) {
    // Turns network errors, JSON parse errors and a non-object root (the cast throws) into null.
    runCatching {
        val req = Request.Builder()
            .url("https://api.rainviewer.com/public/weather-maps.json")
            .header("User-Agent", Configuration.getInstance().userAgentValue)
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            // An empty or missing body parses as "", which throws and so also ends in null.
            val json = Json.parseToJsonElement(resp.body?.string().orEmpty()) as JsonObject
            val host = json["host"]?.jsonPrimitive?.content
            // Takes the last entry of radar.past as the newest snapshot; an empty list gives null.
            val path = json["radar"]?.jsonObject?.get("past")?.jsonArray?.lastOrNull()
                ?.jsonObject?.get("path")?.jsonPrimitive?.content
            // Trimming the trailing slash keeps a single slash at the join, since the path is
            // appended directly.
            if (host != null && path != null) host.trimEnd('/') + path else null
        }
    }.getOrNull()
}

/** Tile provider serving a fetched radar snapshot. */
fun radarProvider(context: Context, path: String): MapTileProviderBase {
    val source = RadarTileSource(path)
    // One radar module serves tiles for the source; no register receiver is passed.
    return MapTileProviderArray(source, null, arrayOf(RadarTileModule(context, source)))
}

/** Natura 2000 protected areas, see ProtectedAreas.kt. */
fun protectedAreasProvider(context: Context): MapTileProviderBase =
    MapTileProviderBasic(context, ProtectedAreas.SOURCE)
