package hu.dorretro.ridershare.ui

import android.content.Context
import android.net.Uri

/** A fotó galériába mentése, majd a forrásfájl törlése; a hibákat elnyeli. */
fun saveToGalleryAndDelete(context: Context, uri: Uri) {
    // The source is deleted only once the gallery holds its copy, so a failed save loses no photo.
    runCatching { saveToGallery(context, uri) }
        .onSuccess { runCatching { context.contentResolver.delete(uri, null, null) } }
}
