/*
 * Reads the text of a QR code from an image given by URI, or returns null when none is found.
 * decode loads the image downsampled and ensures ARGB_8888 pixels. It first tries the zxing-cpp
 * reader on copies whose longest side is at most 1500, 1000 and 700, then the Java zxing reader at
 * the same sizes. The first non-empty result wins. Exceptions from loading and decoding are caught
 * and treated as no result.
 */
package hu.dorretro.ridershare.dash

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.Binarizer
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import zxingcpp.BarcodeReader
import kotlin.math.max

/**
 * Reads a QR code from a chosen image. The native zxing-cpp reader is tried at several scales
 * and binarizers, then the Java zxing reader as a fallback.
 */
object DashQrImage {
    fun decode(context: Context, uri: Uri): String? {
        val src = load(context, uri) ?: return null
        // A bitmap in any other config is copied into ARGB_8888; if the copy returns null, decode
        // gives up with null.
        val argb = if (src.config == Bitmap.Config.ARGB_8888) src else src.copy(Bitmap.Config.ARGB_8888, false) ?: return null
        // scaled returns the bitmap unchanged when it already fits, so a 900-pixel image is tried
        // as-is twice and shrunk only for the 700 pass.
        for (target in listOf(1500, 1000, 700)) {
            decodeCpp(scaled(argb, target))?.let { return it }
        }
        for (target in listOf(1500, 1000, 700)) {
            decodeBitmap(scaled(argb, target))?.let { return it }
        }
        return null
    }

    private fun decodeCpp(b: Bitmap): String? {
        val bins = listOf(
            BarcodeReader.Binarizer.GLOBAL_HISTOGRAM,
            BarcodeReader.Binarizer.LOCAL_AVERAGE,
            BarcodeReader.Binarizer.FIXED_THRESHOLD,
        )
        for (bin in bins) {
            val options = BarcodeReader.Options(
                formats = setOf(BarcodeReader.Format.QR_CODE),
                tryHarder = true,
                tryRotate = true,
                tryInvert = true,
                tryDownscale = true,
                binarizer = bin,
            )
            // Exceptions from the native reader become null, and only a result with non-empty text
            // counts.
            val text = runCatching { BarcodeReader(options).read(b).firstOrNull { !it.text.isNullOrEmpty() }?.text }.getOrNull()
            if (!text.isNullOrEmpty()) return text
        }
        return null
    }

    /** Decodes the image, downsampled by powers of two until its longest side is at most 3200. */
    private fun load(context: Context, uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Example: for 8000x6000, 8000 and then 4000 exceed 3200, so the sample becomes 4 and the
        // image decodes at 2000x1500. If the bounds read fails, the loop never runs and the sample
        // stays 1.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 3200) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull()

    private fun scaled(b: Bitmap, max: Int): Bitmap {
        val m = maxOf(b.width, b.height)
        if (m <= max) return b
        // Example: for 3000x2000 with max 1000, k is 1/3, giving 1000x666. coerceAtLeast keeps
        // very thin images from reaching zero width.
        val k = max.toFloat() / m
        return Bitmap.createScaledBitmap(b, (b.width * k).toInt().coerceAtLeast(1), (b.height * k).toInt().coerceAtLeast(1), true)
    }

    private fun decodeBitmap(b: Bitmap): String? {
        val pixels = IntArray(b.width * b.height)
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        val source: LuminanceSource = RGBLuminanceSource(b.width, b.height, pixels)
        val hints = mapOf<DecodeHintType, Any>(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        )
        // The inverted source covers light-on-dark codes. Each source is paired with both
        // binarizers, giving up to four attempts.
        val sources = listOf(source, InvertedLuminanceSource(source))
        for (s in sources) {
            val binarizers = listOf(HybridBinarizer(s) as Binarizer, GlobalHistogramBinarizer(s) as Binarizer)
            for (bin in binarizers) {
                // A fresh reader is used for each attempt, and any decode exception counts as no
                // result.
                val text = runCatching { MultiFormatReader().apply { setHints(hints) }.decodeWithState(BinaryBitmap(bin)).text }.getOrNull()
                if (text != null) return text
            }
        }
        return null
    }
}
