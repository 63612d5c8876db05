/*
 * Records a decision on a tour delete request, clears the selected tour if it was the deleted one,
 * then sends the matching text to toast.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

suspend fun handleTourDeleteDecision(
    repository: RiderRepository,
    message: Message,
    accept: Boolean,
    selectedTourId: MutableState<Long?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repository.decideTourDelete(message, accept)
    // A null deleteRequest matches only an empty selection, where the reset changes nothing.
    if (accept && selectedTourId.value == message.deleteRequest?.tourId) selectedTourId.value = null
    toast(scope, snackbar, if (accept) "Túra törölve" else "Nem hagytad jóvá a törlést")
}
