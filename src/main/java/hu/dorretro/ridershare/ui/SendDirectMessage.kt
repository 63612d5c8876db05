/*
 * Sends a direct message to the given user through the repository and, once the send returns,
 * shows a toast naming the recipient.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.User
import kotlinx.coroutines.CoroutineScope

private suspend fun sendDirectMessage(
    repo: RiderRepository,
    text: String,
    to: User,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repo.sendMessage(text, to.id)
    toast(scope, snackbar, "💬 Elküldve: " + to.name)
}
