/*
 * Downloads an image by URL and stores the decoded Bitmap as the produced state.
 */
package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope

internal suspend fun ProduceStateScope<Bitmap?>.loadIdeaBitmap(url: String, download: suspend (String) -> ByteArray) {
    // A failed download or decode leaves the value null.
    value = runCatching { decodeIdeaImage(download(url)) }.getOrNull()
}
