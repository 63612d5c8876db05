package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Ride

/**
 * The "delete" menu-item click: marks the pending action as
 * [RideAction.Delete] for this ride.
 */
internal class DeleteClick(
    private val ride: Ride,
    private val actionState: MutableState<RideAction?>,
) : () -> Unit {
    override fun invoke() {
        // Only sets the pending action, replacing any earlier one. Nothing is deleted here.
        actionState.value = RideAction.Delete(ride)
    }
}
