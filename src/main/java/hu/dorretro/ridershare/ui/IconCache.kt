package hu.dorretro.ridershare.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat

/**
 * Map marker bitmaps: a white rim, a colour badge and a bold emoji,
 * number or label. Each icon is cached by the parameters it was drawn from.
 */
class IconCache(private val context: Context) {
    /**
     * Nothing in this class removes entries, so every key seen lives as long as the instance. All
     * callers of one key share the same drawable, so changing it changes every marker that uses
     * it.
     */
    private val cache = HashMap<String, BitmapDrawable>()
    /**
     * Multiplies dp values to get pixels, for example 24 dp × 2.0 = 48 px.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * A rounded label pill with a drop shadow: an emoji (14 dp) followed by
     * an optional bold label (11.5 dp) in [fg] on a [bg] background.
     */
    fun pill(emoji: String, label: String, bg: Int, fg: Int): BitmapDrawable = cache.getOrPut("pill:$emoji:$label:$bg:$fg") {
        val pad = 6f * density
        val gap = 3f * density
        val ep = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14f * density }
        val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 11.5f * density; color = fg; typeface = Typeface.DEFAULT_BOLD
        }
        // With density 2: pad 12, gap 6, a 28 px emoji and a 60 px label give iw = 24 + 28 + 6 +
        // 60 = 118. The bitmap is then 126 × 56 after the margins.
        val iw = (pad * 2 + ep.measureText(emoji) +
                if (label.isEmpty()) 0f else gap + lp.measureText(label)).toInt()
        val ih = (24f * density).toInt()
        // A margin on every side keeps the 2 dp shadow, shifted 1 dp down, inside the bitmap
        // instead of clipped.
        val m = 2f * density
        val bmp = Bitmap.createBitmap(iw + (m * 2).toInt(), ih + (m * 2).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = bg; setShadowLayer(2f * density, 0f, 1f * density, 0x66000000)
        }
        // A corner radius of half the height turns both ends into semicircles.
        c.drawRoundRect(RectF(m, m, iw + m, ih + m), ih / 2f, ih / 2f, paint)
        val mid = m + ih / 2f
        var x = m + pad
        // Centres the glyph vertically because ascent is negative. With ascent −26 and descent 7,
        // the baseline is mid + 9.5.
        c.drawText(emoji, x, mid - (ep.descent() + ep.ascent()) / 2f, ep)
        x += ep.measureText(emoji) + gap
        if (label.isNotEmpty()) c.drawText(label, x, mid - (lp.descent() + lp.ascent()) / 2f, lp)
        BitmapDrawable(context.resources, bmp)
    }

    /** Rider marker: the rider's avatar photo in a ring of their colour,
     *  or a circle in their colour with their initials. */
    fun rider(name: String, color: String, avatar: Bitmap?): BitmapDrawable =
        cache.getOrPut("r:$name:$color:${avatar?.generationId}") {
            if (avatar != null) avatarCircle(avatar, parseColor(color), 44f)
            else circle(initials(name), parseColor(color), Color.WHITE, 34f)
        }

    /** A numbered waypoint marker. */
    fun waypoint(n: Int): BitmapDrawable = cache.getOrPut("w:$n") {
        circle(n.toString(), 0xFFF5A623.toInt(), 0xFF1B2430.toInt(), 24f)
    }

    /** A numbered stop on the planning map, larger than a waypoint marker. */
    fun plannerPoint(n: Int): BitmapDrawable = cache.getOrPut("pw:$n") {
        circle(n.toString(), 0xFFF5A623.toInt(), 0xFF1B2430.toInt(), 34f)
    }

    /** Your position: a blue dot with a white rim in a translucent halo. */
    fun me(): BitmapDrawable = cache.getOrPut("me") {
        val s = (26 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        // The outer disc is translucent (alpha 0x55) and forms the halo.
        paint.color = 0x551565C0; c.drawCircle(cx, cx, cx, paint)
        paint.color = Color.WHITE; c.drawCircle(cx, cx, cx * 0.6f, paint)
        paint.color = 0xFF1565C0.toInt(); c.drawCircle(cx, cx, cx * 0.45f, paint)
        BitmapDrawable(context.resources, bmp)
    }

    /** Your position with a heading: a two-wing navigation arrow pointing
     *  up, with a chevron below it. */
    fun meArrow(): BitmapDrawable = cache.getOrPut("me-arrow") {
        val s = (46 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val sf = s.toFloat()
        // Takes x,y pairs as fractions of the box and closes the shape. It needs an even count of
        // at least two, because an odd count reads past the end of the array.
        fun p(vararg xy: Float): Path = Path().apply {
            moveTo(xy[0] * sf, xy[1] * sf)
            var i = 2
            while (i < xy.size) { lineTo(xy[i] * sf, xy[i + 1] * sf); i += 2 }
            close()
        }
        // Fractions of the box: the left wing, then the right wing —
        // mirror images about x=0.5, meeting at the tip (0.5, 0.05) and
        // the notch (0.5, 0.45).
        val left = p(0.08f, 0.77f, 0.5f, 0.05f, 0.5f, 0.45f)
        val right = p(0.5f, 0.45f, 0.5f, 0.05f, 0.92f, 0.77f)
        // The chevron below the wings.
        val chevron = Path().apply {
            moveTo(0.18f * sf, 0.93f * sf)
            lineTo(0.50f * sf, 0.60f * sf)
            lineTo(0.82f * sf, 0.93f * sf)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
        }
        // ── Pass 1 — a white, shadowed outline around the wings and a
        // thicker white stroke under the chevron.
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        paint.setShadowLayer(0.04f * sf, 0f, 0.01f * sf, 0x66000000)
        paint.strokeWidth = 0.07f * sf
        // The stroke is centred on the path, and the fills in pass 2 cover its inner half. That
        // leaves 0.035 of the box in white, plus the shadow, outside each wing. The fills must
        // come after this pass or they would be hidden.
        c.drawPath(left, paint); c.drawPath(right, paint)
        paint.strokeWidth = 0.15f * sf
        // This white 0.15 stroke sits under the dark 0.08 one in pass 3, leaving a white border of
        // (0.15 − 0.08) / 2 = 0.035 of the box on each side. Its round caps also reach past the
        // butt ends.
        c.drawPath(chevron, paint)
        // ── Pass 2 — the wing fills without shadow, each in its own
        // shade of blue.
        paint.clearShadowLayer(); paint.style = Paint.Style.FILL
        paint.color = 0xFF29A9E1.toInt(); c.drawPath(left, paint)
        paint.color = 0xFF1C64B4.toInt(); c.drawPath(right, paint)
        // ── Pass 3 — the chevron in dark blue with mitered, butt-ended
        // strokes over its white outline.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.08f * sf
        paint.strokeJoin = Paint.Join.MITER; paint.strokeCap = Paint.Cap.BUTT
        paint.color = 0xFF1A4E8C.toInt()
        c.drawPath(chevron, paint)
        BitmapDrawable(context.resources, bmp)
    }

    /** Drone marker: a helicopter emoji in an orange-rimmed disc. */
    fun drone(): BitmapDrawable = cache.getOrPut("drone") {
        val s = (32 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        p.color = 0xFFFF6D00.toInt(); c.drawCircle(cx, cx, cx, p)
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx * 0.84f, p)
        p.textSize = s * 0.58f; p.textAlign = Paint.Align.CENTER
        c.drawText("\uD83D\uDE81", cx, cx - (p.descent() + p.ascent()) / 2, p)
        BitmapDrawable(context.resources, bmp)
    }

    /** Turn marker: a small white-rimmed disc coloured by the turn's
     *  severity ("red", "yellow", otherwise green). */
    fun turn(severity: String): BitmapDrawable = cache.getOrPut("turn:$severity") {
        val s = (12 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx, p)
        p.color = when (severity) {
            "red" -> 0xFFE5484D.toInt()
            "yellow" -> 0xFFF5C518.toInt()
            else -> 0xFF4CAF50.toInt()
        }
        // Leaves a 2 dp white rim around the severity colour.
        c.drawCircle(cx, cx, cx - 2f * density, p)
        BitmapDrawable(context.resources, bmp)
    }

    /** Photo annotation marker: a camera disc. */
    fun photo(): BitmapDrawable = cache.getOrPut("photo") {
        val s = (28 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        p.color = 0xFF1F6FEB.toInt(); c.drawCircle(cx, cx, cx, p)
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx - 2.5f * density, p)
        val e = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14f * density; textAlign = Paint.Align.CENTER }
        c.drawText("\uD83D\uDCF7", cx, cx - (e.descent() + e.ascent()) / 2, e)
        BitmapDrawable(context.resources, bmp)
    }

    /** A small white-rimmed red dot for a road block. */
    fun blockDot(): BitmapDrawable = cache.getOrPut("blkdot") {
        val s = (16 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx, p)
        p.color = 0xFFD92D20.toInt(); c.drawCircle(cx, cx, cx - 2.5f * density, p)
        BitmapDrawable(context.resources, bmp)
    }

    /** Tour start marker: a chequered flag in a ring of the tour's colour
     *  (drawn fully opaque). */
    fun tourStart(color: Int): BitmapDrawable = cache.getOrPut("tour:$color") {
        val s = (24 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        // Forces the alpha to 0xFF, so 0x001E88E5 is drawn as 0xFF1E88E5 even if the colour comes
        // without alpha.
        p.color = 0xFF000000.toInt() or color; c.drawCircle(cx, cx, cx, p)
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx - 2.5f * density, p)
        val e = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * density; textAlign = Paint.Align.CENTER }
        c.drawText("\uD83C\uDFC1", cx, cx - (e.descent() + e.ascent()) / 2, e)
        BitmapDrawable(context.resources, bmp)
    }

    /** A road-block/hazard emoji marker (🚧 🚔 ⛔ 🚨 …) in a red-rimmed
     *  white disc. */
    fun roadBlock(emoji: String): BitmapDrawable = cache.getOrPut("blk:$emoji") {
        val s = (28 * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        p.color = 0xFFD92D20.toInt(); c.drawCircle(cx, cx, cx, p)
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx - 2.5f * density, p)
        val e = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 15f * density; textAlign = Paint.Align.CENTER }
        c.drawText(emoji, cx, cx - (e.descent() + e.ascent()) / 2, e)
        BitmapDrawable(context.resources, bmp)
    }

    /**
     * SAR target marker: a target disc in [color] with the label (cut to
     * 28 characters) in a bubble below it, outlined in [color].
     */
    fun sarTarget(label: String, color: Int): BitmapDrawable {
        val key = "sar:$label:$color"
        return cache.getOrPut(key) {
            // The key keeps the full label, so labels sharing their first 28 characters still get
            // separate entries.
            val line1 = label.take(28)
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = 0xFF1B1B1B.toInt()
                textSize = 12f * density
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            val pad = 4f * density
            val flag = 30f * density
            val textW = labelPaint.measureText(line1) + pad * 2
            // Uses textSize plus padding as the line height.
            val labelH = labelPaint.textSize + pad * 2
            // The +2 covers what toInt() drops, so the bubble's stroke is not cut off at the
            // edges.
            val w = maxOf(flag, textW).toInt() + 2
            // The target sits on top, then a 2 dp gap, then the bubble. With density 2: 60 + 4 +
            // 40 + 2 = 106 px.
            val h = (flag + density * 2 + labelH).toInt() + 2
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            val cx = w / 2f

            // Target disc at the top: alternating white and colour rings.
            val r = flag / 2f
            p.color = Color.WHITE; c.drawCircle(cx, r, r, p)
            // This ring is 2.5 dp inside the white disc. With density 2, r = 30: rings at 30, 25,
            // 16.5 and 8.4 px.
            p.color = color; c.drawCircle(cx, r, r - 2.5f * density, p)
            p.color = Color.WHITE; c.drawCircle(cx, r, r * 0.55f, p)
            p.color = color; c.drawCircle(cx, r, r * 0.28f, p)

            // Label bubble below the target.
            val top = flag + density * 2
            val left = cx - textW / 2
            val rect = RectF(left, top, left + textW, top + labelH)
            p.color = 0xF2FFFFFF.toInt(); c.drawRoundRect(rect, 6f * density, 6f * density, p)
            p.color = color; p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * density
            c.drawRoundRect(rect, 6f * density, 6f * density, p)
            // Subtracting the negative ascent puts the top of the text pad below the bubble's top
            // edge.
            c.drawText(line1, cx, top + pad - labelPaint.ascent(), labelPaint)
            BitmapDrawable(context.resources, bmp)
        }
    }

    /** Fuel station marker: a fuel-pump disc. */
    fun fuel(): BitmapDrawable = cache.getOrPut("fuel") {
        circle("\u26FD", 0xFF0F8A3C.toInt(), Color.WHITE, 30f)
    }

    /** POI marker: the category's icon; unknown categories fall back to a
     *  purple star disc. */
    fun poi(category: String? = null): BitmapDrawable = cache.getOrPut("poi:$category") {
        val cat = PoiCategory.of(category)
        if (cat == null) {
            circle("\u2605", 0xFF7B3FE4.toInt(), Color.WHITE, 28f)
        } else {
            val s = (32 * density).toInt()
            val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
            // If no drawable is returned, the marker stays a transparent bitmap.
            ContextCompat.getDrawable(context, cat.icon)?.run {
                setBounds(0, 0, s, s)
                draw(Canvas(bmp))
            }
            BitmapDrawable(context.resources, bmp)
        }
    }

    private fun avatarCircle(avatar: Bitmap, ring: Int, sizeDp: Float): BitmapDrawable {
        val s = (sizeDp * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx, p)
        p.color = ring; c.drawCircle(cx, cx, cx - 1.5f * density, p)
        // The photo is scaled to a square of side s − 8 dp, drawn 4 dp in from the edge.
        val inset = (4 * density).toInt()
        c.drawBitmap(
            Bitmap.createScaledBitmap(avatar, s - inset * 2, s - inset * 2, true),
            inset.toFloat(), inset.toFloat(), null
        )
        return BitmapDrawable(context.resources, bmp)
    }

    private fun circle(label: String, fill: Int, textColor: Int, sizeDp: Float): BitmapDrawable {
        val s = (sizeDp * density).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = s / 2f
        p.color = Color.WHITE; c.drawCircle(cx, cx, cx, p)
        // Leaves a 2.5 dp white rim.
        p.color = fill; c.drawCircle(cx, cx, cx - 2.5f * density, p)
        p.color = textColor
        // Text is 38 % of the diameter, so it scales with sizeDp.
        p.textSize = s * 0.38f
        p.typeface = Typeface.DEFAULT_BOLD
        p.textAlign = Paint.Align.CENTER
        c.drawText(label, cx, cx - (p.descent() + p.ascent()) / 2, p)
        return BitmapDrawable(context.resources, bmp)
    }
}
