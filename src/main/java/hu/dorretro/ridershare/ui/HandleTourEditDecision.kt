/*
 * Records a decision on a tour edit request, then clears the compare state and sends the matching
 * text to toast.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.EditRequestDetail
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

suspend fun handleTourEditDecision(
    repository: RiderRepository,
    message: Message,
    accept: Boolean,
    compare: MutableState<EditRequestDetail?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repository.decideTourEdit(message, accept)
    // Reset on both accept and reject, and only after decideTourEdit returns without throwing.
    compare.value = null
    toast(scope, snackbar, if (accept) "Módosítás elfogadva" else "Nem fogadtad el a módosítást")
}
