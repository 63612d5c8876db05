/*
 * Turns a captured photo into a PhotoEdit for editing, then copies the source file to the gallery
 * and deletes it on the IO dispatcher. The gallery step runs whether preparation succeeded or
 * failed.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.photo.PlateBlur
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A rögzített fotó előkészítése szerkesztésre (mentési módban rendszámkeresés
 * nélkül), utána galériába mentés és a forrásfájl törlése háttérszálon.
 */
suspend fun prepareCapturedPhoto(
    toast: (String) -> Unit,
    sar: Boolean,
    context: Context,
    uri: Uri,
    pos: Pair<Double, Double>?,
    tour: Long?,
    editing: MutableState<PhotoEdit?>,
) {
    toast(if (sar) "📷 Kicsinyítés…" else "📷 Rendszámok keresése, kicsinyítés…")
    // Passing !sar turns plate search off for rescue captures. On failure, editing keeps its
    // previous value and the exception message is shown instead.
    runCatching { PlateBlur.prepare(context, uri, !sar) }
        .onSuccess { editing.value = PhotoEdit(it, pos, tour) }
        .onFailure { toast(it.message ?: "A fotó nem dolgozható fel") }
    withContext(Dispatchers.IO) {
        saveToGalleryAndDelete(context, uri)
    }
}
