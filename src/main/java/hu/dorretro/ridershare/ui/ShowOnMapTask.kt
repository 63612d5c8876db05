package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.Ride
import hu.dorretro.ridershare.data.RiderRepository

/**
 * Suspend body that loads the full ride, hands it to [onShowOnMap] and then
 * dismisses the dialog.
 */
internal class ShowOnMapTask(
    private val onShowOnMap: (Ride) -> Unit,
    private val repo: RiderRepository,
    private val ride: Ride,
    private val onDismiss: () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Dismisses only after the load and onShowOnMap both succeed, so a failure leaves the
        // dialog open.
        onShowOnMap(repo.ride(ride.id))
        onDismiss()
    }
}
