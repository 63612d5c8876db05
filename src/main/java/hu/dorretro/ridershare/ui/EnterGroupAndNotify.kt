/*
 * Re-enters a directory group by its id through the repository, then confirms with a snackbar
 * naming the group; a failure propagates to the caller, such as attempt.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.DirectoryGroup
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun enterGroupAndNotify(
  repository: RiderRepository,
  group: DirectoryGroup,
  scope: CoroutineScope,
  snackbar: SnackbarHostState,
) {
  // The snackbar appears only if enterGroup returns without throwing.
  repository.enterGroup(group.id)
  toast(scope, snackbar, "Visszaléptél: ${group.name}")
}
