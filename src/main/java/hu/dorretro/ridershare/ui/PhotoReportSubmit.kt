/*
 * Sends a report for one photo through the repository API and shows the outcome: success shows a
 * long toast and then calls onDone, while failure stores an error message and sets busy to false.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Photo
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.tr

internal suspend fun submitPhotoReport(
    repository: RiderRepository,
    photo: Photo,
    reason: MutableState<String>,
    comment: MutableState<String>,
    context: Context,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // The comment text is trimmed before sending, and the reason goes through
        // photoReportReason.
        repository.api.reportPhoto(
            photo.id,
            photoReportReason(reason),
            photoReportComment(comment).trim(),
        )
    }.onSuccess {
        Toast.makeText(
            context,
            tr("🚩 Köszönjük, a jelentést elküldtük az adminisztrátoroknak."),
            Toast.LENGTH_LONG,
        ).show()
        onDone()
    }.onFailure {
        // Uses a fixed fallback text when the exception has no message.
        photoReportSetError(error, it.message ?: "Nem sikerült elküldeni")
        photoReportSetBusy(busy, false)
    }
}
