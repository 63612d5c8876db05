package hu.dorretro.ridershare.map

import android.content.Context
import org.osmdroid.mapsforge.MapsForgeTileModuleProvider
import org.osmdroid.mapsforge.MapsForgeTileSource
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver

/** MAPNIK online tiles, with offline mapsforge maps (if present) appended as
 *  an extra module after the stock ones. */
class OsmTileProvider(
    context: Context,
    fallback: MapsForgeTileSource?,
) : MapTileProviderBasic(context, TileSourceFactory.MAPNIK) {
    init {
        // Appended last, so it is tried after the stock modules. NoCache keeps the rendered tiles
        // out of the tile cache.
        if (fallback != null) mTileProviderList.add(
            MapsForgeTileModuleProvider(SimpleRegisterReceiver(context), fallback, NoCache)
        )
    }
}
