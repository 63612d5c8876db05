/*
 * Flips the fuel display setting in the repository, starting from the current showFuel value.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

suspend fun toggleFuelDisplay(
    repository: RiderRepository,
    showFuel: State<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    repository.setShowFuel(!showFuel.value)
    // Reads showFuel again after the call, and the hint goes to toast only when that read gives
    // false.
    if (!showFuel.value) toast(scope, snackbar, "⛽ Benzinkutak – koppints egyre a navigáláshoz")
}
