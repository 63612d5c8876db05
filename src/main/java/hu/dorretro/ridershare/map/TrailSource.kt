/*
 * Holds one shared tile source for the CyclOSM base map. It serves 256-pixel PNG tiles at zoom 0
 * to 19 from two hosts and carries its attribution text.
 */
package hu.dorretro.ridershare.map

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.XYTileSource

// "🚜 Földutak": the CyclOSM base map, which draws tracks and dirt roads by their grade.
object TrailSource {
    val TRAILS: ITileSource = XYTileSource(
        "CyclOSM", 0, 19, 256, ".png",
        arrayOf("https://a.tile-cyclosm.openstreetmap.fr/cyclosm/", "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/"),
        "© CyclOSM, © OpenStreetMap",
    )
}
