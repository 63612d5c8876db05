/*
 * Sends the text to the recipient held by the open send-message dialog, then confirms with a
 * snackbar.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope

internal class SendMessageAction(
    private val repo: RiderRepository,
    private val text: String,
    private val dialog: Dialog?,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The caller must pass a Dialog.SendMessage; any other value, null included, makes this
        // cast throw before anything is sent.
        val to = (dialog as Dialog.SendMessage).to
        repo.sendMessage(text, to?.id)
        toast(scope, snackbar, "Elküldve")
    }
}
