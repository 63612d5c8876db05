/*
 * Saves a phone number entered in the SAR phone dialog and picks the next screen. On success it
 * rejoins the pending operation when the dialog carries one; otherwise it confirms and opens the
 * current user's profile. On failure the error message, or a fallback text, goes to the snackbar.
 * The busy flag is reset once either branch returns.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.User
import kotlinx.coroutines.CoroutineScope

internal suspend fun savePhoneNumber(
    repo: RiderRepository,
    phone: String,
    d: Dialog,
    dialogState: MutableState<Dialog?>,
    selectedTourIdState: MutableState<Long?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    userState: State<User?>,
    sarPhoneBusyState: MutableState<Boolean>,
) {
    runCatching { repo.setPhone(phone) }.onSuccess {
        val rejoin = (d as Dialog.SarPhone).rejoin
        if (rejoin != null) {
            dialogState.value = null
            rejoinSarOp(
                repo,
                dialogState,
                selectedTourIdState,
                scope,
                snackbar,
                rejoin
            )
        } else {
            toast(scope, snackbar, "📞 Telefonszám elmentve")
            // With no current user the dialog simply closes.
            dialogState.value = userState.value?.let { Dialog.Profile(it.id) }
        }
    }.onFailure {
        snackbar.showSnackbar(
            it.message ?: "Hiba történt",
        )
    }
    sarPhoneBusyState.value = false
}
