package hu.dorretro.ridershare.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

// RainViewer radar tiles in the Web-Mercator tile grid, up to zoom 10.
class RadarTileSource(private val base: String) : OnlineTileSourceBase(
    "RainViewer", 0, 10, 256, ".png",
    arrayOf(base), "© RainViewer",
) {
    /**
     * The 256 path segment matches the tile size passed above; zoom, x and y come from the index.
     */
    override fun getTileURLString(index: Long): String =
        "$base/256/${MapTileIndex.getZoom(index)}/${MapTileIndex.getX(index)}/${MapTileIndex.getY(index)}/2/1_1.png"
}
