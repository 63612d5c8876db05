package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.RiderRepository

// Sends a text message to the rider; failures are ignored.
private suspend fun sendRiderMessage(
    repository: RiderRepository,
    text: String,
    location: RiderLocation,
) {
    // The recipient is the location's userId; the text is sent unchanged.
    runCatching { repository.sendMessage(text, location.userId) }
}
