/*
 * Draws one chat message as a rounded dark card at the bottom of a map rectangle, rebuilding its
 * size and text layouts on every draw pass. Because the area lambda is read each frame, a changing
 * area is followed without replacing the overlay; the title takes one line and the body at most
 * two, each cut with an end ellipsis.
 */
package hu.dorretro.ridershare.car

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import hu.dorretro.ridershare.data.Message

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** A chat message banner drawn at the bottom of the map area given by [area] (the whole map if null). */
internal class BannerOverlay(private val msg: Message, private val area: () -> Rect?) : Overlay() {

    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws, so the card appears once per frame.
        if (shadow) return
        val d = map.context.resources.displayMetrics.density
        val r = area() ?: Rect(0, 0, map.width, map.height)
        val margin = 8f * d
        val pad = 10f * d
        val left = r.left + margin
        val right = r.right - margin
        // Text width is the card width minus both paddings, floored at 50 px; at density 2 a 400
        // px area gives 400 - 32 - 40 = 328.
        val width = (right - left - 2 * pad).toInt().coerceAtLeast(50)

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 15f * d; isFakeBoldText = true
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 15f * d
        }
        // A message with no recipient gets a suffix in its title line.
        val who = if (msg.toUserId == null) "💬 ${msg.fromName} (mindenkinek)" else "💬 ${msg.fromName}"
        val title = layout(who, titlePaint, width, 1)
        val body = layout(msg.text, bodyPaint, width, 2)
        // Height is both paddings, the title, a 2 dp gap and the body; top comes from bottom, so
        // the card grows upward.
        val h = pad * 2 + title.height + 2 * d + body.height
        val bottom = r.bottom - margin
        val top = bottom - h

        // Draw in screen space, unaffected by map rotation.
        map.projection.save(canvas, false, false)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE6202124.toInt() }
        canvas.drawRoundRect(RectF(left, top, right, bottom), 12f * d, 12f * d, bg)
        // The nested save scopes both translations, so the projection restore sees the canvas
        // matrix as it was.
        canvas.save()
        canvas.translate(left + pad, top + pad)
        title.draw(canvas)
        canvas.translate(0f, title.height + 2 * d)
        body.draw(canvas)
        canvas.restore()
        map.projection.restore(canvas, false)
    }

    /**
     * Lines beyond maxLines are dropped and the last one kept ends in an ellipsis.
     */
    private fun layout(text: String, paint: TextPaint, width: Int, maxLines: Int) =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
}
