/*
 * Saves a tour through the repository's API: updates the existing tour when an id is given and no
 * copy is wanted, otherwise creates a new tour.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.json.JsonObject

internal class SaveTourOutcomeAction(
    private val id: Long?,
    private val asCopy: Boolean,
    private val repository: RiderRepository,
    private val body: JsonObject
) : suspend () -> SaveTourOutcome {
    override suspend fun invoke(): SaveTourOutcome =
        if (id != null && !asCopy) {
            repository.api.updateTour(id, body)
        } else {
            // A new tour needs a selected group; without one, error throws IllegalStateException
            // and nothing is created.
            val gid = repository._groupId.value ?: error("Válassz csapatot")
            SaveTourOutcome(tour = repository.api.createTour(gid, body))
        }
}
