/*
 * Suspending action that flips the fuel setting by writing the negation of showFuel to the
 * repository, like SetFuelAction.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

class SetFuelAlternate(
    private val repo: RiderRepository,
    private val showFuel: State<Boolean>
) {
    suspend operator fun invoke() {
        repo.setShowFuel(!showFuel.value)
    }

}
