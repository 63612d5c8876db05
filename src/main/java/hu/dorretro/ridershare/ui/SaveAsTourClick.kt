package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Ride

/**
 * The "save as tour" menu-item click: marks the pending action as
 * [RideAction.SaveAsTour] for this ride.
 */
internal class SaveAsTourClick(
    private val ride: Ride,
    private val actionState: MutableState<RideAction?>,
) : () -> Unit {
    override fun invoke() {
        // Only sets the pending action for this ride, and no repository call happens here.
        actionState.value = RideAction.SaveAsTour(ride)
    }
}
