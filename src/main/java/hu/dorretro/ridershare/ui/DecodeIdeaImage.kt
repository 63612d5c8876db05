/*
 * Decodes raw image bytes into a smaller Bitmap off the main thread.
 */
package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Negyed felbontással dekódol, a Default dispatcheren.
internal suspend fun decodeIdeaImage(bytes: ByteArray): Bitmap? = withContext(Dispatchers.Default) {
    // A 4000x3000 image decodes to 1000x750, and undecodable bytes give null instead of an
    // exception.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 4 })
}
