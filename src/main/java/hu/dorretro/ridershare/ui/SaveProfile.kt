/*
 * Saves edited profile fields through the repository, then confirms with a snackbar and switches
 * the dialog from editing back to the profile view.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun saveProfile(
    repository: RiderRepository,
    name: String,
    vehicle: String,
    bio: String?,
    dialog: Dialog,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    dialogDelegate: MutableState<Dialog?>,
) {
    repository.updateProfile(name, vehicle, bio)
    // Launched separately because showSnackbar suspends until dismissal, which would delay the
    // dialog switch.
    scope.launch { snackbar.showSnackbar("Profil mentve") }
    dialogDelegate.value = Dialog.Profile((dialog as Dialog.EditProfile).profile.id)
}
