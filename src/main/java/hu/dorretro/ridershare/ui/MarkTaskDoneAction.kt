/*
 * A suspendable action that sets a task's status to "done" with the given note, then shows a
 * confirmation snackbar through the shared toast helper.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarTask

import kotlinx.coroutines.CoroutineScope

internal class MarkTaskDoneAction(
    private val repo: RiderRepository,
    private val task: SarTask,
    private val note: String,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The toast runs only after this call returns normally, so a failed update shows no
        // confirmation.
        repo.updateSarTask(task, "done", note)
        toast(scope, snackbar, "✔ Feladat lezárva")
    }
}
