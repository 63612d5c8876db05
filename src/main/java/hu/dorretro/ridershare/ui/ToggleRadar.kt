/*
 * Writes the negation of the current radar value to the repository, with no toast.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

suspend fun toggleRadar(repository: RiderRepository, radar: State<Boolean>) {
    repository.setRadar(!radar.value)
}
