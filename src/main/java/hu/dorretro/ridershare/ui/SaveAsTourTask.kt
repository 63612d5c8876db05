package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour

/**
 * Suspend body that turns the ride into a tour of the given group, reports
 * it and hands the new tour to [onTourSaved].
 */
internal class SaveAsTourTask(
    private val repo: RiderRepository,
    private val a: RideAction,
    private val groupId: Long,
    private val name: String,
    private val description: String,
    private val onMessage: (String) -> Unit,
    private val onTourSaved: (Tour) -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Throws ClassCastException unless a is RideAction.SaveAsTour. If saving throws, no
        // message is shown and onTourSaved is not called.
        val tour = repo.rideToTour((a as RideAction.SaveAsTour).ride.id, groupId, name, description)
        onMessage("Túra elmentve – a csapat látja")
        onTourSaved(tour)
    }
}
