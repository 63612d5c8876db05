/*
 * Marks a SAR task done with the given note through the repository, then confirms with a toast; if
 * the update throws, the toast is skipped.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarTask
import kotlinx.coroutines.CoroutineScope

internal suspend fun completeSarTask(
    repo: RiderRepository,
    task: SarTask,
    note: String,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repo.updateSarTask(task, "done", note)
    toast(scope, snackbar, "✔ Feladat lezárva")
}
