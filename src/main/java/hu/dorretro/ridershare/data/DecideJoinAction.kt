/*
 * Sends the decision for a message's join request, then patches the local message list with the
 * returned status and reply message.
 */
package hu.dorretro.ridershare.data

/**
 * Elfogadja vagy elutasítja a csatlakozási kérelmet; 409-es hibánál újraszinkronizálja az üzeneteket.
 */
internal class DecideJoinAction(
    private val message: Message,
    private val repository: RiderRepository,
    private val accept: Boolean
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Messages without a join request are skipped with no API call.
        val req = message.joinRequest ?: return
        val res = try {
            repository.api.decideJoin(req.id, accept)
        } catch (e: ApiException) {
            // Rethrown after the resync, so callers still see the conflict.
            if (e.status == 409) repository.resyncMessages()
            throw e
        }
        val updated = message.copy(joinRequest = req.copy(status = res.status))
        // distinctBy keeps the first entry per id, so a reply with an existing id is dropped; 51
        // entries trim to the newest 50.
        repository._messages.value = repository._messages.value
            .map { if (it.id == message.id) updated else it }
            .plus(res.message)
            .distinctBy { it.id }
            .takeLast(50)
        if (accept && req.groupId == repository._groupId.value) repository.refreshGroupData()
    }
}
