/*
 * Builds protected-area tiles from a map-service export. Each tile request covers the tile's
 * Web-Mercator bounds widened by NaturaOutline.PAD pixels on every side. The decoded image is
 * passed to NaturaOutline.render, which turns it into an outlined 256 px tile.
 */
package hu.dorretro.ridershare.map

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import java.io.FileInputStream
import java.util.Locale
import org.osmdroid.tileprovider.ReusableBitmapDrawable
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex
import java.io.InputStream

/** Protected-area overlay. Each tile asks the EEA Natura 2000 ArcGIS map service
 *  to export the Web-Mercator tile bbox plus a PAD-pixel margin, then outlines
 *  the returned fill (see NaturaOutline). */
class Natura2000Source : OnlineTileSourceBase(
    "Natura2000v2",
    0,
    19,
    256,
    ".png",
    arrayOf("https://bio.discomap.eea.europa.eu/arcgis/rest/services/ProtectedSites/Natura2000Sites/MapServer/export"),
    "© EEA Natura 2000",
) {
    companion object {
        /**
         * Half the width of the Web-Mercator world, in metres.
         */
        private const val MERCATOR_ORIGIN = 20_037_508.342789244
    }

    override fun getTileURLString(index: Long): String {
        val z = MapTileIndex.getZoom(index)
        val x = MapTileIndex.getX(index)
        val y = MapTileIndex.getY(index)
        // Width of one tile in metres; at z=1 it is about 20,037,508 m.
        val tileSpan = (MERCATOR_ORIGIN * 2) / (1 shl z)
        val metresPerPixel = tileSpan / 256.0
        // The PAD margin converted from pixels to metres at this zoom.
        val pad = NaturaOutline.PAD * metresPerPixel
        val west = -MERCATOR_ORIGIN + x * tileSpan - pad
        // Tile y grows southward, so the north edge is found by subtracting from the origin.
        val north = MERCATOR_ORIGIN - y * tileSpan + pad
        val span = 2 * pad + tileSpan
        // With PAD 8 this asks for 272×272 px, the size render expects.
        val size = 256 + 2 * NaturaOutline.PAD
        // The order is xmin, ymin, xmax, ymax, and Locale.US keeps a dot as the decimal separator.
        val bbox = listOf(west, north - span, west + span, north)
            .joinToString(",") { String.format(Locale.US, "%.3f", it) }
        return "$baseUrl?bbox=$bbox&bboxSR=3857&imageSR=3857&size=$size,$size&format=png32&transparent=true&f=image"
    }

    override fun getDrawable(aFileInputStream: InputStream): Drawable? {
        // An image that cannot be decoded yields no tile.
        val fill = BitmapFactory.decodeStream(aFileInputStream) ?: return null
        return ReusableBitmapDrawable(NaturaOutline.render(fill))
    }

    /**
     * Any error opening or reading the cached file gives null.
     */
    override fun getDrawable(aFilePath: String): Drawable? = runCatching {
        FileInputStream(aFilePath).use { stream -> getDrawable(stream) }
    }.getOrNull()
}
