/*
 * Changes the signed-in user's password through the repository and, on success, shows a snackbar
 * saying that other devices must sign in again.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun changePasswordAndNotify(
  repository: RiderRepository,
  currentPassword: String,
  newPassword: String,
  scope: CoroutineScope,
  snackbar: SnackbarHostState,
) {
  // If changePassword throws, the exception propagates and the success message is never shown.
  repository.changePassword(currentPassword, newPassword)
  toast(scope, snackbar, "A jelszavad megváltozott. A többi eszközön újra be kell lépned.")
}
