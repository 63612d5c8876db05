/*
 * Draws a short text in a pill-shaped translucent badge 8 dp inside the top-left corner of a map
 * rectangle, in screen space regardless of map rotation.
 */
package hu.dorretro.ridershare.car

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** A small rounded text badge drawn at the top-left of the map area given by [area] (the map's origin if null). */
internal class CountBadge(private val text: String, private val area: () -> Rect?) : Overlay() {
    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        if (shadow) return
        val d = map.context.resources.displayMetrics.density
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 15f * d; isFakeBoldText = true
        }
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC202124.toInt() }
        val p = 6f * d
        val r = area()
        val x = (r?.left ?: 0) + 8f * d
        val y = (r?.top ?: 0) + 8f * d
        // The badge fits the measured text plus padding on each side; a corner radius of half the
        // height makes both ends fully round.
        val w = txt.measureText(text) + 2 * p
        val h = txt.textSize + 2 * p
        map.projection.save(canvas, false, false)
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), h / 2, h / 2, bg)
        // ascent() is negative, so subtracting it moves the baseline down from the top padding by
        // slightly less than the full ascent.
        canvas.drawText(text, x + p, y + p - txt.ascent() * 0.92f, txt)
        map.projection.restore(canvas, false)
    }
}
