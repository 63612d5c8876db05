/*
 * Flips landscape view by storing the opposite of the current state value.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

suspend fun toggleLandscapeView(repository: RiderRepository, landscapeView: State<Boolean>) {
    repository.setLandscapeView(!landscapeView.value)
}
