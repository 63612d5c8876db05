package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarTask
import kotlinx.coroutines.CoroutineScope

private suspend fun acceptSarTaskSecond(
    repo: RiderRepository,
    task: SarTask,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Same body as acceptSarTask. If the update throws, it propagates and no toast is shown.
    repo.updateSarTask(task, "accepted")
    toast(scope, snackbar, "Feladat elfogadva")
}
