package hu.dorretro.ridershare.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import okhttp3.Request
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.util.MapTileIndex

// Tile module for the radar overlay: tiles above zoom 10 are cut out of their zoom-10
// parent tile and scaled up to 256 px.
internal class RadarTileModule(
    private val context: Context,
    private var source: RadarTileSource,
) : MapTileModuleProviderBase(2, 40) {

    // Parent tiles keyed by the Long tile index.
    private val parents = LruCache<Long, Bitmap>(48)

    override fun getName() = "RainViewer"
    override fun getThreadGroupName() = "radar"
    override fun getUsesDataConnection() = true
    override fun getMinimumZoomLevel() = 0
    override fun getMaximumZoomLevel() = 22

    override fun setTileSource(tileSource: ITileSource?) {
        (tileSource as? RadarTileSource)?.let { source = it }
    }

    override fun getTileLoader(): TileLoader = object : TileLoader() {
        override fun loadTile(pMapTileIndex: Long): Drawable? {
            return runCatching {
                val z = MapTileIndex.getZoom(pMapTileIndex)
                val x = MapTileIndex.getX(pMapTileIndex)
                val y = MapTileIndex.getY(pMapTileIndex)
                // Levels above zoom 10: z=12 gives d=2, so x=4101 maps to parent x=1025.
                val d = (z - 10).coerceAtLeast(0)
                val parent = parent(MapTileIndex.getTileIndex(z - d, x shr d, y shr d)) ?: return null

                // d == 0: the parent is the tile itself; otherwise crop the matching part and upscale it.
                val out = if (d == 0) parent else {
                    // Crop side: a 256 px parent at d=2 gives 64 px. From d=9 the shift yields 0,
                    // so it is held at 1.
                    val sub = (parent.width shr d).coerceAtLeast(1)
                    // The low d bits pick the column inside the parent (4101 and 3 = 1, so sx=64);
                    // the clamp keeps the crop inside the bitmap.
                    val sx = ((x and ((1 shl d) - 1)) * sub).coerceAtMost(parent.width - sub)
                    val sy = ((y and ((1 shl d) - 1)) * sub).coerceAtMost(parent.height - sub)
                    val crop = Bitmap.createBitmap(parent, sx, sy, sub, sub)
                    Bitmap.createScaledBitmap(crop, 256, 256, true)
                }
                BitmapDrawable(context.resources, out)
            }.getOrNull()   // a failed tile fetch yields no tile instead of crashing the map
        }
    }

    private fun parent(index: Long): Bitmap? {
        // Children of one parent share one download through this cache.
        parents.get(index)?.let { return it }
        val req = Request.Builder()
            .url(source.getTileURLString(index))
            .header("User-Agent", Configuration.getInstance().userAgentValue)
            .build()
        val bmp = http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            resp.body?.bytes()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } ?: return null
        // Only decoded bitmaps are cached, so failures are fetched again.
        parents.put(index, bmp)
        return bmp
    }
}
