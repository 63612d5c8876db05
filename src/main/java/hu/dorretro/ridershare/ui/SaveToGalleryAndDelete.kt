package hu.dorretro.ridershare.ui

import android.content.Context
import android.net.Uri

/** A fotó galériába mentése, majd a forrásfájl törlése; a hibákat elnyeli. */
fun saveToGalleryAndDelete(context: Context, uri: Uri) {
    // Separate runCatching blocks, so the source is deleted even if saving fails.
    runCatching { saveToGallery(context, uri) }
    runCatching { context.contentResolver.delete(uri, null, null) }
}
