package hu.dorretro.ridershare.map

import android.graphics.Bitmap
import android.graphics.Color

/** Turns EEA Natura 2000 ArcGIS fill snapshots into outlines with a translucent fill. */
internal object NaturaOutline {
    /**
     * Margin lets closing and erosion see beyond the tile edge, so no false outline runs along
     * tile borders.
     */
    const val PAD = 8
    private val LINE = Color.argb(255, 255, 230, 0)
    private val FILL = Color.argb(38, 255, 230, 0)
    private const val CLOSE = 4
    private const val EDGE = 3

    /** [src] is scaled to 272×272 px if needed: a 256 px tile plus PAD on each side. */
    fun render(src: Bitmap): Bitmap {
        val n = 256 + 2 * PAD
        val img = if (src.width == n && src.height == n) src else
            Bitmap.createScaledBitmap(src, n, n, true)
        val pixels = IntArray(n * n).also { img.getPixels(it, 0, n, 0, 0, n, n) }
        var mask = ByteArray(pixels.size)
        var any = false
        // Alpha above 24 counts as inside an area.
        pixels.forEachIndexed { i, p -> if (p ushr 24 > 24) { mask[i] = 1; any = true } }
        val out = IntArray(256 * 256)
        // Empty fill returns a fully transparent tile and skips the morphology.
        if (!any) return Bitmap.createBitmap(out, 256, 256, Bitmap.Config.ARGB_8888)

        // Close small holes and gaps in the raster fill (dilate, then erode),
        // then erode again so the remaining ring becomes the outline.
        mask = morph(mask, n, CLOSE, grow = true)
        mask = morph(mask, n, CLOSE, grow = false)
        // Pixels set in mask but cleared in inner form a ring about EDGE px wide, drawn as LINE.
        val inner = morph(mask, n, EDGE, grow = false)
        for (y in 0 until 256) for (x in 0 until 256) {
            // Shifting by PAD crops the margin off.
            val i = (y + PAD) * n + x + PAD
            if (mask[i] != 0.toByte()) out[y * 256 + x] = if (inner[i] == 1.toByte()) FILL else LINE
        }
        return Bitmap.createBitmap(out, 256, 256, Bitmap.Config.ARGB_8888)
    }

    /**
     * Square (2r+1) window done as a horizontal then a vertical pass. Grow sets a pixel if any
     * window pixel is set; shrink sets it only if all are. Pixels past the border count as 0 for
     * grow and 1 for shrink, so the image edge neither spreads nor erodes the mask.
     */
    private fun morph(src: ByteArray, n: Int, r: Int, grow: Boolean): ByteArray {
        val tmp = ByteArray(src.size)
        val out = ByteArray(src.size)
        val outside = if (grow) 0 else 1
        val full = 2 * r + 1
        fun at(a: Int, b: Int, horizontal: Boolean, from: ByteArray): Int =
            if (b !in 0 until n) outside else from[if (horizontal) a * n + b else b * n + a].toInt()
        fun pass(horizontal: Boolean, from: ByteArray, to: ByteArray) {
            for (a in 0 until n) {
                var sum = 0
                for (k in -r..r) sum += at(a, k, horizontal, from)
                for (b in 0 until n) {
                    val on = if (grow) sum > 0 else sum == full
                    to[if (horizontal) a * n + b else b * n + a] = if (on) 1 else 0
                    // Slide the window: add the entering pixel, drop the leaving one. With r = 4,
                    // full is 9.
                    sum += at(a, b + r + 1, horizontal, from) - at(a, b - r, horizontal, from)
                }
            }
        }
        pass(true, src, tmp)
        pass(false, tmp, out)
        return out
    }
}
