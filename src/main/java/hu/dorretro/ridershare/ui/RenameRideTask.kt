package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.RiderRepository

/**
 * Suspend body that renames the ride to the current name text, then bumps
 * the reload counter so the list refreshes.
 */
internal class RenameRideTask(
    private val repo: RiderRepository,
    private val a: RideAction,
    private val nameState: MutableState<String>,
    private val reloadState: MutableIntState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // nameState is read when the task runs, not when it is built. Any other RideAction subtype
        // throws ClassCastException.
        repo.renameRide((a as RideAction.Rename).ride.id, nameState.value)
        reloadState.intValue = reloadState.intValue + 1
    }
}
