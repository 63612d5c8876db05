/*
 * Saves a POI at the fix's coordinates and writes a user-facing status text, success or error,
 * into the given state.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun createPoiAndNotify(
    repository: RiderRepository,
    name: String,
    fix: Fix,
    category: String,
    state: MutableState<String?>,
) {
    runCatching {
        repository.createPoi(name, fix.lat, fix.lng, category)
    }.onSuccess {
        state.value = "„$name” elmentve"
    }.onFailure {
        // Falls back to a generic text when the exception has no message.
        state.value = it.message ?: "Hiba történt"
    }
}
