package hu.dorretro.ridershare.data

/** Accept/decline a tour-edit request on a chat message, then splice in both
 *  the resolved card and the message the server returned. */
internal suspend fun RiderRepository.decideTourEditAction(message: Message, accept: Boolean) {
    // Without an edit request there is nothing to decide, so no API call is made.
    val er = message.editRequest ?: return
    val res: EditDecision = try {
        api.decideTourEdit(er.id, accept)
    } catch (e: ApiException) {
        // On 409, resync the chat before rethrowing.
        if (e.status == 409) resyncMessages()
        throw e
    }

    // Flip the card in place and add the server's message; dedup by id, keep the last 50.
    val updated = message.copy(editRequest = er.copy(status = res.status))
    // distinctBy keeps the first copy, so if the server message's id is already present, the
    // existing entry stays.
    _messages.value = (_messages.value.map { if (it.id == message.id) updated else it } +
        res.message).distinctBy { it.id }.takeLast(50)

    res.tour?.let { upsertTour(it) }   // refresh the tour if the server returned one
}
