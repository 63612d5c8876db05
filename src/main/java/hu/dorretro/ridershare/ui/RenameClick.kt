package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Ride

/**
 * The "rename" menu-item click: marks the pending action as
 * [RideAction.Rename] for this ride.
 */
internal class RenameClick(
    private val ride: Ride,
    private val actionState: MutableState<RideAction?>,
) : () -> Unit {
    override fun invoke() {
        // Only sets the pending action, replacing any earlier one. Nothing is renamed here.
        actionState.value = RideAction.Rename(ride)
    }
}
