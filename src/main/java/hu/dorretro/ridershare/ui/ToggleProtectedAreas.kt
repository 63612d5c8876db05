/*
 * Flips the protected-areas setting in the repository, starting from the current protectedAreas
 * value.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

suspend fun toggleProtectedAreas(
    repository: RiderRepository,
    protectedAreas: State<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repository.setProtectedAreas(!protectedAreas.value)
    // Read again after the repository call, and the Natura 2000 notice goes to toast only when it
    // reads false.
    if (!protectedAreas.value) {
        toast(scope, snackbar, "🌿 Natura 2000 területeken gépjárművel általában tilos közlekedni")
    }
}
