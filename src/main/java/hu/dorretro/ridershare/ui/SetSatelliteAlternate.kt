/*
 * Suspending action that writes the negation of the satellite value to the repository, the same
 * toggle as SetSatelliteAction.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

class SetSatelliteAlternate(
    private val repo: RiderRepository,
    private val satellite: State<Boolean>
) {
    suspend operator fun invoke() {
        repo.setSatellite(!satellite.value)
    }

}
