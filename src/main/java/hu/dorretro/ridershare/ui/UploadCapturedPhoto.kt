/*
 * Uploads an edited photo as JPEG at the rider's position, then shows a toast and calls onUploaded
 * only on success. A missing position fails before encoding, and every failure ends in the failure
 * toast.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.graphics.Bitmap
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadCapturedPhoto(
    edit: PhotoEdit,
    repo: RiderRepository,
    sarOp: Long?,
    context: Context,
    bitmap: Bitmap,
    toast: (String) -> Unit,
    onUploaded: () -> Unit,
) = runCatching {
    val (lat, lon) = checkNotNull(edit.position) {
        "Nem ismert a pozíciód – a fotót nem tudom a térképre tenni"
    }
    // JPEG encoding runs on the Default dispatcher, off the caller's thread.
    val jpeg = withContext(Dispatchers.Default) {
        encodePhotoJpeg(context, bitmap)
    }
    // Mentési fotónál nem küldünk túra-azonosítót.
    repo.api.uploadPhoto(jpeg, lat, lon,
        tourId = if (sarOp != null) null else edit.tourId, operationId = sarOp)
}.onSuccess {
    toast(
        when {
            // Rescue is checked first, so with both sarOp and tourId set the rescue message shows,
            // matching the upload that drops tourId.
            sarOp != null -> "📷 Fotó feltöltve a mentéshez (csak a résztvevők látják)"
            edit.tourId != null -> "📷 Fotó feltöltve a túrához"
            else -> "📷 Fotó feltöltve a térképre"
        },
    )
    onUploaded()
}.onFailure { toast(it.message ?: "Nem sikerült feltölteni a fotót") }
