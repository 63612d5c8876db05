/*
 * Decodes a photo from a Uri upright and capped in size, optionally finds plate-like text with ML
 * Kit text recognition, and pixelates those areas at upload resolution. prepare drives that path,
 * with decodeScaled supplying the image, findPlates and looksLikePlate finding the rectangles, and
 * pixelate painting them. mosaicOf builds a blocky layer that brush paints into a target bitmap
 * stroke by stroke. watermark and toJpeg finish a bitmap for upload.
 */
package hu.dorretro.ridershare.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import hu.dorretro.ridershare.R

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object PlateBlur {

    private const val TAG = "PlateBlur"

    // a kész kép leghosszabb oldala
    const val MAX_SIDE = 1600
    /**
     * Plates are searched at up to this resolution; prepare then shrinks to MAX_SIDE and
     * multiplies every found rectangle by the same factor.
     */
    private const val DETECT_SIDE = 2800   // ezen a felbontáson keressük a rendszámot
    private const val JPEG_QUALITY = 82

    // betű- és számjegy-karakterosztályok, a gyakori OCR-tévesztésekkel
    private const val letterPattern = "[A-Z015826]"
    private const val digitPattern = "[0-9OQDILZSBG]"

    /**
     * Anchored patterns built from a letter-like class and a digit-like class. For example,
     * "ABC123" matches the first one and "AB12CDE" matches the last one.
     */
    private val PATTERNS = listOf(
        Regex("^[A-Z015826]{1,4}[0-9OQDILZSBG]{1,4}$"),
        Regex("^[A-Z015826]{1,3}[0-9OQDILZSBG]{1,4}[A-Z015826]{1,3}$"),
        Regex("^[0-9OQDILZSBG]{1,3}[A-Z015826]{1,3}[0-9OQDILZSBG]{1,4}$"),
        Regex("^[A-Z015826]{2}[0-9OQDILZSBG]{2}[A-Z015826]{3}$"),
    )

    /**
     * A fő képet elkészíti: felismeri a rendszámokat (ha kérték), pixelesíti, felméretezi
     * feltöltésre. Egyetlen Bitmap az eredmény (nem JPEG).
     */
    suspend fun prepare(context: Context, uri: Uri, autoBlur: Boolean = true): Bitmap = withContext(Dispatchers.Default) {
        // decodeScaled gives null when the size can't be read or decoding fails, and prepare turns
        // that into an exception.
        val detect = decodeScaled(context, uri, DETECT_SIDE)
            ?: throw IllegalStateException("A fotó nem olvasható")
        val plates = if (autoBlur) {
            // Any recognition failure, Throwable included, leaves the photo unblurred instead of
            // failing prepare.
            try { findPlates(detect) } catch (e: Throwable) {
                Log.w(TAG, "a rendszám-felismerés nem futott le", e); emptyList()
            }
        } else emptyList()

        // With a 2800x2100 detection image, scale is 1600/2800 ≈ 0.571 and the result is
        // 1600x1200. Smaller images keep scale 1 and get a mutable copy.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(detect.width, detect.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
            detect, (detect.width * scale).toInt(), (detect.height * scale).toInt(), true
        ) else detect.copy(Bitmap.Config.ARGB_8888, true)
        // The identity check keeps the bitmap being returned from ever being recycled.
        if (scaled !== detect) detect.recycle()

        if (plates.isEmpty()) return@withContext scaled

        // a rendszám-téglalapokat pixelesítjük a fő felbontásra skálázva
        val mainRects = plates.map {
            // Rectangles are in detection-image pixels, so they are scaled into the smaller
            // bitmap's coordinates, with fractions truncated.
            Rect((it.left * scale).toInt(), (it.top * scale).toInt(),
                 (it.right * scale).toInt(), (it.bottom * scale).toInt())
        }
        // The pixelated copy is returned, not scaled itself.
        pixelate(scaled, mainRects)
    }

    /** A képből egy nagy mozaik-változat (ecsetnyomokhoz). */
    fun mosaicOf(src: Bitmap, block: Int): Bitmap {
        // For a 1600x1200 source with block 20, the image is filtered down to 80x60 and stretched
        // back without filtering, which gives 20-pixel squares.
        val b = block.coerceAtLeast(4)
        val small = Bitmap.createScaledBitmap(src, maxOf(1, src.width / b), maxOf(1, src.height / b), true)
        val mosaic = Bitmap.createScaledBitmap(small, src.width, src.height, false)
        if (small !== mosaic) small.recycle()
        return mosaic
    }

    /** Kocka-ecsetnyom: egy vonal vagy egy pont a mozaik-réteggel, kép-koordinátákban. */
    fun brush(target: Bitmap, mosaic: Bitmap, from: PointF, to: PointF, radius: Float) {
        // The shader has no matrix, so mosaic pixel (x,y) lands on target pixel (x,y). The mosaic
        // therefore has to share the target's coordinate space, as mosaicOf's output does for its
        // source.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            strokeWidth = radius * 2f
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }
        val canvas = Canvas(target)
        // A tap with identical endpoints is drawn as a filled circle of the brush radius.
        if (from.x == to.x && from.y == to.y) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(to.x, to.y, radius, paint)
        } else {
            canvas.drawLine(from.x, from.y, to.x, to.y, paint)
        }
    }

    /**
     * Vízjel a kép jobb felső sarkába. A pill: az alkalmazás ikonja + "dirt" + "ping"
     * két különböző színnel, félig áttetsző lapon.
     */
    fun watermark(context: Context, src: Bitmap): Bitmap {
        // An immutable source is copied. Otherwise the pill is drawn into the caller's bitmap
        // itself.
        val b = if (src.isMutable) src else src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(b)
        val base = minOf(b.width, b.height)
        // textH is the pill height, 5.5% of the shorter side and at least 22 px. For a 1600x1200
        // image that is 66, with pad 18.48 and margin 29.7.
        val textH = maxOf(22f, base * 0.055f)
        val pad = textH * 0.28f
        val margin = textH * 0.45f

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = textH * 0.56f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val dirtW = textPaint.measureText("dirt")
        val pingW = textPaint.measureText("ping")
        val icon = ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground)
        val iconSize = if (icon != null) textH - pad * 2 + textH * 0.08f else 0f
        val contentW = dirtW + pingW + (if (icon != null) iconSize + pad * 0.7f else 0f)
        val pillW = contentW + pad * 2.2f
        val left = b.width - margin - pillW
        val top = margin

        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x8C14171B.toInt() }
        canvas.drawRoundRect(RectF(left, top, left + pillW, top + textH), textH / 2f, textH / 2f, bg)

        var cursor = left + pad
        if (icon != null) {
            // The icon's bounds grow by 45% of iconSize on every side, beyond the slot reserved in
            // contentW. The cursor still advances only by the unenlarged size.
            val grow = iconSize * 0.45f
            icon.setBounds(
                (cursor - grow).toInt(), (top + (textH - iconSize) / 2f - grow).toInt(),
                (cursor + iconSize + grow).toInt(), (top + (textH + iconSize) / 2f + grow).toInt(),
            )
            icon.alpha = 235
            icon.draw(canvas)
            cursor += iconSize + pad * 0.7f
        }
        // ascent is negative and descent positive, so subtracting their mean places the glyphs'
        // vertical centre on the pill's centre.
        val baseline = top + textH / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        textPaint.color = 0xEBF2EEE8.toInt()   // "dirt" — világos
        canvas.drawText("dirt", cursor, baseline, textPaint)
        textPaint.color = 0xEBE8600F.toInt()   // "ping" — narancs
        // "ping" starts exactly where "dirt" ends, so the two words read as one.
        canvas.drawText("ping", cursor + dirtW, baseline, textPaint)
        return b
    }

    /**
     * The stream is closed by use once the bytes are taken.
     */
    fun toJpeg(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use {
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
        it.toByteArray()
    }

    // --- belső, Segítő funkciók ---

    private fun decodeScaled(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        val resolver = context.contentResolver
        // The first pass reads only the dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample size doubles while halving again would still leave the long side at least
        // maxSide. For 6000 px and maxSide 2800, 6000/2 = 3000 stays above, so sample becomes 2,
        // while 6000/4 = 1500 does not, so the decode is about 3000 px and the matrix then shrinks
        // it to 2800.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null

        // EXIF alapján egyenesbe forgatjuk, és közben maxSide-ra kicsinyítjük
        val rotation = resolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        val scale = minOf(1f, maxSide.toFloat() / maxOf(bitmap.width, bitmap.height))
        // The decoded bitmap is returned as is when it is already small enough and upright.
        if (scale >= 1f && rotation == 0f) return bitmap
        // Scaling and rotation happen in one createBitmap call.
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private suspend fun findPlates(bitmap: Bitmap): List<Rect> {
        // A fresh recognizer is created per call and closed in finally, even when processing
        // throws.
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            // Rotation 0 is passed because decodeScaled already applied EXIF orientation.
            val text = recognizer.process(InputImage.fromBitmap(bitmap, 0)).await()
            // Lines without a bounding box are dropped, because every later step unions or returns
            // boxes. That is what makes the !! uses below hold.
            val lines = text.textBlocks.flatMap { it.lines }.filter { it.boundingBox != null }
            Log.d(TAG, "felismert sorok: " + lines.joinToString(" | ") { it.text })

            val found = mutableListOf<Rect>()
            // 1) egy-egy felismert szövegsor egésze
            for (line in lines) {
                if (looksLikePlate(line.text)) found += line.boundingBox!!
                else {
                    // 2) a sor egymás utáni elemeinek csoportjai (legfeljebb három elem)
                    val elements = line.elements.filter { it.boundingBox != null }
                    // Each start index tries windows of 1 to 3 consecutive elements. For elements
                    // "ABC" and "123", it tests "ABC", "ABC123" and "123", and only "ABC123"
                    // passes, so the union of both boxes is added. Overlapping duplicate
                    // rectangles are possible.
                    for (i in elements.indices) for (len in 1..3.coerceAtMost(elements.size - i)) {
                        val group = elements.subList(i, i + len)
                        val joined = group.joinToString("") { it.text }
                        if (looksLikePlate(joined)) {
                            found += group[0].boundingBox!!.let { r ->
                                Rect(r).apply { group.drop(1).forEach { union(it.boundingBox!!) } }
                            }
                        }
                    }
                }
            }
            // 3) két, egymás alá tördelt sor összeolvasása (két-soros rendszámok)
            for (top in lines) for (bot in lines) {
                // Only pairs where bot is not above top are kept. Lines with equal tops are tried
                // in both orders.
                if (top === bot || bot.boundingBox!!.top < top.boundingBox!!.top) continue
                val a = top.boundingBox!!; val b = bot.boundingBox!!
                val maxH = maxOf(a.height(), b.height())
                val overlap = minOf(a.right, b.right) - maxOf(a.left, b.left)
                // Two lines count as stacked when the gap between them is under the taller height,
                // they overlap horizontally by more than 40% of the narrower width, and their
                // heights differ by less than a factor of 2.2. For example, 40 px lines whose gap
                // is 20 px qualify.
                val stacked = b.top - a.bottom < maxH &&
                    overlap > minOf(a.width(), b.width()) * 0.4f &&
                    a.height() < b.height() * 2.2f && b.height() < a.height() * 2.2f
                // The joined text of both lines is tested, which catches a plate read as two rows.
                if (stacked && looksLikePlate(top.text + bot.text)) {
                    found += Rect(a).apply { union(b) }
                }
            }
            Log.d(TAG, "rendszám: ${found.size}")
            return found
        } finally {
            recognizer.close()
        }
    }

    internal fun looksLikePlate(text: String): Boolean {
        // Locale.ROOT avoids locale-specific case mapping. Dropping non-alphanumerics turns
        // "abc-123" into "ABC123".
        val cleaned = text.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        // a „H" / „HU" előtag nélkül is megpróbáljuk
        for (variant in listOf(cleaned, cleaned.removePrefix("H"), cleaned.removePrefix("HU"))) {
            if (variant.length !in 4..9) continue
            // isDigit and isLetter test the real characters, so a text made only of look-alikes
            // such as "0" or "O" can't pass on its own.
            if (variant.none { it.isDigit() } || variant.none { it.isLetter() }) continue
            if (PATTERNS.any { it.matches(variant) }) return true
        }
        return false
    }

    private fun pixelate(src: Bitmap, rects: List<Rect>): Bitmap {
        // pixelate works on a copy and leaves src untouched.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val paint = Paint().apply { isFilterBitmap = false }
        rects.forEach { rect ->
            val padX = (rect.width() * 0.35f).toInt().coerceAtLeast(6)
            val padY = (rect.height() * 0.6f).toInt().coerceAtLeast(6)
            val region = Rect(rect.left - padX, rect.top - padY, rect.right + padX, rect.bottom + padY)
            // intersect clips the region to the image. Regions with no overlap, or narrower or
            // shorter than 2 px, are skipped.
            if (!region.intersect(0, 0, out.width, out.height) || region.width() < 2 || region.height() < 2) return@forEach

            // For a 300x100 region, block is 37, so the region shrinks to 8x2 pixels. That gives
            // about eight blocks along the longer side, each at least 8 px.
            val block = maxOf(8, maxOf(region.width(), region.height()) / 8)
            // The crop comes from out, so a rectangle that overlaps an earlier one re-pixelates
            // already blurred pixels.
            val part = Bitmap.createBitmap(out, region.left, region.top, region.width(), region.height())
            val small = Bitmap.createScaledBitmap(
                part, maxOf(1, region.width() / block), maxOf(1, region.height() / block), true
            )
            // The null source rect and the unfiltered paint stretch the tiny bitmap into
            // hard-edged blocks.
            canvas.drawBitmap(small, null, region, paint)
            part.recycle(); small.recycle()
        }
        return out
    }
}
