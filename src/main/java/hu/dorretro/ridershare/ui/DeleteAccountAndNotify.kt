/*
 * Deletes the account with the given password and then shows a farewell snackbar; HomeScreen calls
 * it inside attempt, so a failure shows its message instead.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteAccountAndNotify(
  repository: RiderRepository,
  password: String,
  scope: CoroutineScope,
  snackbar: SnackbarHostState,
) {
  // The message is shown only after deleteAccount returns; if it throws, no snackbar appears.
  repository.deleteAccount(password)
  toast(scope, snackbar, "A fiókodat töröltük. Köszönjük, hogy a DirtPinget használtad!")
}
