/*
 * Suspending action that flips night mode by passing the opposite of the current night value to
 * the repository.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

class SetNightAction(
    private val repo: RiderRepository,
    private val night: State<Boolean>
) {

    suspend operator fun invoke() {
        repo.setNight(!night.value)
    }

}
