/*
 * Deletes a tour through the repository and reacts to the outcome: either a deletion proposal went
 * to the tour's creator, or the tour is gone and the selection is cleared.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour

import kotlinx.coroutines.CoroutineScope

suspend fun deleteTourAndReset(
    repo: RiderRepository,
    tour: Tour,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    selectedTourId: MutableState<Long?>,
) {
    // A non-null result names the tour's creator, who has to approve the deletion.
    val creator = repo.deleteTour(tour)
    if (creator != null) {
        toast(scope, snackbar, "🗑 Törlési javaslat elküldve – $creator dönt róla.")
    } else {
        // The selection is cleared only after a real deletion, because after a proposal the tour
        // still exists.
        selectedTourId.value = null
        toast(scope, snackbar, "Túra törölve")
    }
}
