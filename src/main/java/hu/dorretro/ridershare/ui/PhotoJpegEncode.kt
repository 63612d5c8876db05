/*
 * Watermarks the bitmap through PlateBlur, then encodes the watermarked result as JPEG bytes.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.graphics.Bitmap
import hu.dorretro.ridershare.photo.PlateBlur

internal suspend fun encodePhotoJpeg(context: Context, bitmap: Bitmap): ByteArray =
    PlateBlur.toJpeg(PlateBlur.watermark(context, bitmap))
