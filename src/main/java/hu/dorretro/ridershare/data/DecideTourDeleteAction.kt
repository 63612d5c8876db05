/*
 * Sends the decision on a tour deletion request and updates the local message list. On acceptance,
 * it also drops the tour from the local lists.
 */
package hu.dorretro.ridershare.data

internal class DecideTourDeleteAction(
    private val message: Message,
    private val repository: RiderRepository,
    private val accept: Boolean
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Messages without a delete request are skipped with no API call.
        val req = message.deleteRequest ?: return
        val res = try {
            repository.api.decideTourDelete(req.id, accept)
        } catch (e: ApiException) {
            if (e.status == 409) repository.resyncMessages()
            throw e
        }
        val updated = message.copy(deleteRequest = req.copy(status = res.status))
        // Same merge as for join decisions: the updated message is replaced by id, the reply is
        // appended, duplicates are removed and the newest 50 are kept.
        repository._messages.value = repository._messages.value
            .map { if (it.id == message.id) updated else it }
            .plus(res.message)
            .distinctBy { it.id }
            .takeLast(50)
        if (accept) {
            repository._tours.value = repository._tours.value.filterNot { it.id == res.tourId }
            repository.removeSavedTour(res.tourId)
        }
    }
}
