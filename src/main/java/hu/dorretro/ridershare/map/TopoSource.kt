/*
 * Holds one shared tile source for a relief map. It serves 256-pixel PNG tiles at zoom 0 to 17
 * from three mirror hosts and carries the OpenStreetMap credit.
 */
package hu.dorretro.ridershare.map

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.XYTileSource

// "⛰ Domborzat": OpenTopoMap's relief map, up to zoom 17.
object TopoSource {
    val TOPO: ITileSource = XYTileSource(
        "OpenTopoMap", 0, 17, 256, ".png",
        arrayOf("https://a.tile.opentopomap.org/", "https://b.tile.opentopomap.org/", "https://c.tile.opentopomap.org/"),
        "© OpenTopoMap (CC-BY-SA), © OpenStreetMap",
    )
}
