/*
 * Leaves the SAR operation named by a SarLeave dialog, then shows a toast; any other Dialog fails
 * the cast before the repository call.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun leaveSar(
    repo: RiderRepository,
    d: Dialog,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repo.leaveSar((d as Dialog.SarLeave).op.operationId)
    toast(scope, snackbar, "🚪 Kiléptél a mentő módból – amíg a keresés tart, visszaléphetsz.")
}
