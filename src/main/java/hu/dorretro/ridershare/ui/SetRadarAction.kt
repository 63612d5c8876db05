/*
 * Suspending action that toggles radar by storing the opposite of the current radar value in the
 * repository.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

class SetRadarAction(
    private val repo: RiderRepository,
    private val radar: State<Boolean>
) {
    suspend operator fun invoke() {
        repo.setRadar(!radar.value)
    }
}
