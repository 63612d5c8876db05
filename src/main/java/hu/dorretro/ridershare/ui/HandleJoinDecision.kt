/*
 * Records an accept or reject decision on a join message through the repository, then sends the
 * matching text to toast.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

suspend fun handleJoinDecision(
    repository: RiderRepository,
    message: Message,
    accept: Boolean,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repository.decideJoin(message, accept)
    toast(scope, snackbar, if (accept) "Felvetted a csapatba" else "Elutasítva")
}
