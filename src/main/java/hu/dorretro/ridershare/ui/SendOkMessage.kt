package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.RiderRepository

// Sends a quick acknowledgement to the rider; failures are ignored.
private suspend fun sendOkMessage(
    repository: RiderRepository,
    location: RiderLocation,
) {
    // The acknowledgement text is fixed and goes to the location's userId.
    runCatching { repository.sendMessage("Rendben 👍", location.userId) }
}
