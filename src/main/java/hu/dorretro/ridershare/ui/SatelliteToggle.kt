/*
 * Flips the satellite setting by storing the opposite of the current state value.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

suspend fun toggleSatellite(repository: RiderRepository, satellite: State<Boolean>) {
    repository.setSatellite(!satellite.value)
}
