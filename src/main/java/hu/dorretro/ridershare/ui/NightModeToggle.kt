/*
 * Flips night mode by storing the negation of the current state value.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

suspend fun toggleNightMode(repository: RiderRepository, night: State<Boolean>) {
    repository.setNight(!night.value)
}
