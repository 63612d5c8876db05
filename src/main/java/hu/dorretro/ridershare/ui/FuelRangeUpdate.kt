/*
 * Saves a fuel range through the repository. Only when that save succeeds and the range is not
 * null does it pass the route, waypoint, history, warning and dialog state holders to
 * insertFuelStops on the held scope. Any exception from saving becomes text in hint instead of
 * propagating.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.Waypoint

import kotlinx.coroutines.CoroutineScope

/** Saves the fuel range and, when one was given, inserts fuel stops; failures end up in [hint]. */
internal class FuelRangeUpdate(
    private val repo: RiderRepository,
    private val km: Int?,
    private val scope: CoroutineScope,
    private val route: MutableState<Route?>,
    private val fuelBusy: MutableState<Boolean>,
    private val waypoints: MutableState<List<Waypoint>>,
    private val history: MutableState<List<List<Waypoint>>>,
    private val hpos: MutableIntState,
    private val dirty: MutableState<Boolean>,
    private val hint: MutableState<String?>,
    private val fuelWarning: MutableState<String?>,
    private val askRange: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // runCatching turns a thrown save error into a Result, so invoke does not throw from this
        // call.
        val outcome = runCatching { repo.setFuelRange(km) }
        outcome.onSuccess {
            if (km != null) scope.insertFuelStops(route, fuelBusy, repo, waypoints, history, hpos, dirty, hint, fuelWarning, askRange)
        }
        outcome.onFailure { e -> hint.value = (e.message ?: "Hiba történt") }
    }
}
