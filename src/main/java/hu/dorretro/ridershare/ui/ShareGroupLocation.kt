/*
 * Turns location sharing for one group on or off through the repository, then sends toast a text
 * naming the group and the new setting.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.Group
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

suspend fun shareGroupLocation(
    repository: RiderRepository,
    group: Group,
    on: Boolean,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repository.setGroupShare(group, on)
    toast(scope, snackbar, if (on) "„${group.name}”: látják a helyed" else "„${group.name}”: a helyed rejtve")
}
