package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Ride

/**
 * Checkbox toggle that adds the ride's id to, or removes it from, the
 * selected ids.
 */
internal class RideSelectionToggle(
    private val ride: Ride,
    private val selectedState: MutableState<Set<Long>>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        val cur = selectedState.value
        val id = ride.id
        // Assigns a new set rather than mutating it. Duplicate adds and absent removes leave the
        // contents unchanged.
        selectedState.value = if (on) cur + id else cur - id
    }
}
