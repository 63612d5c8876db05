/*
 * Sends a join request for the dialog's group, then passes a confirmation naming the group's owner
 * to toast.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun requestJoinAndNotify(
  repository: RiderRepository,
  dialog: Dialog,
  text: String,
  scope: CoroutineScope,
  snackbar: SnackbarHostState,
) {
  // Any other Dialog subtype throws ClassCastException here, so nothing is sent.
  repository.requestJoin((dialog as Dialog.RequestJoin).group.id, text)
  toast(scope, snackbar, "Kérés elküldve: ${dialog.group.ownerName}")
}
