/*
 * Builds tile URLs for an ArcGIS Online map service: 256-pixel JPEG tiles at zoom 0 to 19. The
 * service name goes between the base URL and the zoom/y/x tile path.
 */
package hu.dorretro.ridershare.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

// An Esri ArcGIS Online map service in the Web-Mercator tile grid; its tiles are addressed z/y/x.
class EsriTileSource(name: String, private val service: String) : OnlineTileSourceBase(
    name, 0, 19, 256, ".jpg",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/"), "Esri World Imagery",
) {
    override fun getTileURLString(index: Long): String =
        "$baseUrl$service/MapServer/tile/${MapTileIndex.getZoom(index)}/${MapTileIndex.getY(index)}/${MapTileIndex.getX(index)}"
}
