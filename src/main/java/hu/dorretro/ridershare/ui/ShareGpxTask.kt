package hu.dorretro.ridershare.ui

import android.content.Context
import hu.dorretro.ridershare.data.Ride
import hu.dorretro.ridershare.data.RiderRepository

/**
 * Suspend body that loads the ride's GPX and shares it.
 */
internal class ShareGpxTask(
    private val context: Context,
    private val ride: Ride,
    private val repo: RiderRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The GPX is loaded first, so if rideGpx throws, shareGpx is never called.
        shareGpx(context, ride, repo.rideGpx(ride.id))
    }
}
