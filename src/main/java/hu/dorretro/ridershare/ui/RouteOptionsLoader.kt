/*
 * Loads route options from the repository into a state list and falls back to an empty list if the
 * call throws.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.RouteOption

internal class RouteOptionsLoader(
    private val repo: RiderRepository,
    private val routeOptions: MutableState<List<RouteOption>>,
) {
    suspend operator fun invoke() {
        routeOptions.value = runCatching { repo.routeOptions() }.getOrDefault(emptyList())
    }
}
