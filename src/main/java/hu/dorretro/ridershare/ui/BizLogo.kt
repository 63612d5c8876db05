package hu.dorretro.ridershare.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import com.caverock.androidsvg.SVG
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

// Helpers for venue-logo map pins: decode a logo (raster or SVG) into a Bitmap, and draw it into a compact map marker.

object BizLogo {
    private const val RENDER_HEIGHT = 160

    // Decode logo bytes (raster or SVG) to a Bitmap. SVGs are rendered at their own aspect ratio so the pin is a logo, not a box.
    fun decode(bytes: ByteArray): Bitmap? = runCatching {
        // Only the first 512 bytes are checked for an SVG tag.
        val head = String(bytes, 0, min(bytes.size, 512), Charsets.UTF_8)
        if (head.contains("<svg", ignoreCase = true)) {
            val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))!!
            // The viewBox ratio wins, then the document size; 2:1 is used when neither has a
            // positive height.
            val ratio = svg.documentViewBoxOrNull()
                ?.takeIf { it.height() > 0f }?.let { it.width() / it.height() }
                ?: svg.documentHeight.takeIf { it > 0f }?.let { svg.documentWidth / it }
                ?: 2f
            // Example: ratio 1.5 gives 240 px wide; the width stays between 1 and 960 px.
            val w = (RENDER_HEIGHT * ratio).roundToInt().coerceAtLeast(1).coerceAtMost(RENDER_HEIGHT * 6)
            svg.setDocumentWidth(w.toFloat())
            svg.setDocumentHeight(RENDER_HEIGHT.toFloat())
            val bmp = Bitmap.createBitmap(w, RENDER_HEIGHT, Bitmap.Config.ARGB_8888)
            svg.renderToCanvas(Canvas(bmp))
            bmp
        } else {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }.getOrNull()

    private fun SVG.documentViewBoxOrNull(): RectF? = runCatching { documentViewBox }.getOrNull()

    // Pin height (dp): grows with zoom so a logo is legible yet stays small at a low zoom.
    fun heightDp(zoom: Double): Float {
        // Zoom 12 gives 20 dp and zoom 16 about 57 dp; the result stays within 12 to 72 dp.
        return (1.3.pow(zoom - 12.0) * 20.0).coerceIn(12.0, 72.0).toFloat()
    }

    // Draw the logo as a map marker: scaled to heightDp(zoom) at the map density, with a soft drop shadow.
    fun marker(resources: Resources, url: String, logo: Bitmap, zoom: Double): BitmapDrawable {
        val density = resources.displayMetrics.density
        val h = (heightDp(zoom) * density).roundToInt().coerceAtLeast(8)
        // The key includes the pixel height, so each zoom size of a logo is cached separately.
        val cacheKey = "$url@$h"
        cache[cacheKey]?.let { return it }
        val w = (logo.width.toFloat() * h / logo.height).roundToInt().coerceAtLeast(1)
        val pad = (2 * density).roundToInt().coerceAtLeast(2)
        val out = Bitmap.createBitmap(w + pad * 2, h + pad * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val scaled = Bitmap.createScaledBitmap(logo, w, h, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setShadowLayer(1.5f * density, 0f, 0.5f * density, 0xD9000000.toInt())
        }
        // The shadow pass draws the logo with its drop shadow; the plain pass repaints the logo on
        // top so the shadow only shows around it.
        canvas.drawBitmap(scaled, pad.toFloat(), pad.toFloat(), paint)
        canvas.drawBitmap(scaled, pad.toFloat(), pad.toFloat(), null)
        // The whole cache is dropped past 200 entries, which bounds its memory.
        if (cache.size > 200) cache.clear()
        return BitmapDrawable(resources, out).also { cache[cacheKey] = it }
    }

    private val cache = HashMap<String, BitmapDrawable>()
}
