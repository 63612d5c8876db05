package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import hu.dorretro.ridershare.data.RiderRepository

/**
 * Suspend body that deletes the ride, then bumps the reload counter so the
 * list refreshes.
 */
internal class DeleteRideTask(
    private val repo: RiderRepository,
    private val a: RideAction,
    private val reloadState: MutableIntState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Throws ClassCastException unless a is RideAction.Delete. If the delete throws, the
        // reload counter is not bumped.
        repo.deleteRide((a as RideAction.Delete).ride.id)
        reloadState.intValue = reloadState.intValue + 1
    }
}
