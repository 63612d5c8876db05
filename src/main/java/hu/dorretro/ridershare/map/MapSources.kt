/*
 * Chooses and installs the base-map tile provider on a MapView from the flags. A string key for
 * the chosen map is stored in a view tag, and the provider is rebuilt only when that key changes.
 * The data-connection setting is applied on every call.
 */
package hu.dorretro.ridershare.map

import android.content.Context
import org.mapsforge.map.rendertheme.InternalRenderTheme
import org.osmdroid.mapsforge.MapsForgeTileSource
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.views.MapView

/** App-wide base map selection. Satellite wins over trails, trails over topo;
 *  the tile provider is only replaced when the selection changes. */
object MapSources {

    // View tag key holding the currently applied selection.
    private const val TAG_KEY = 1381190995

    fun apply(map: MapView, context: Context, satellite: Boolean, offlineOnly: Boolean, topo: Boolean = false, trails: Boolean = false) {
        // Satellite overrides trails, and both override topo.
        val useTrails = trails && !satellite
        val useTopo = topo && !satellite && !useTrails
        // Offline map files are only looked up for the plain OSM case.
        val files = if (!satellite && !useTopo && !useTrails) OfflineMaps.files(context) else emptyList()
        // The OSM key includes the offline-maps version and the file names, so adding or removing
        // a file rebuilds the provider.
        val key = when {
            satellite -> "sat"
            useTrails -> "trails"
            useTopo -> "topo"
            else -> "osm:${OfflineMaps.version.value}:${files.joinToString { it.name }}"
        }
        // On the first call the tag is null, so a provider is always installed.
        if (map.getTag(TAG_KEY) != key) {
            map.setTag(TAG_KEY, key)
            when {
                satellite -> map.tileProvider = MapTileProviderBasic(context, SatelliteSource.IMAGERY)
                useTrails -> map.tileProvider = MapTileProviderBasic(context, TrailSource.TRAILS)
                useTopo -> map.tileProvider = MapTileProviderBasic(context, TopoSource.TOPO)
                else -> {
                    val fallback = if (files.isNotEmpty()) MapsForgeTileSource.createFromFiles(
                        files.toTypedArray(),
                        InternalRenderTheme.OSMARENDER,
                        "osmarender",
                    ) else null
                    map.tileProvider = OsmTileProvider(context, fallback)
                }
            }
        }
        // This sits outside the key check, so switching offline mode needs no provider rebuild.
        map.setUseDataConnection(!offlineOnly)
    }
}
