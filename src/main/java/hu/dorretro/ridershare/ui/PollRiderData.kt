package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes locations and messages every 2.5 s while the scope is active.
internal suspend fun CoroutineScope.pollRiderData(
    repository: RiderRepository,
) {
    // An exception from either refresh ends polling, since nothing is caught here.
    while (isActive) {
        repository.refreshLocations()
        repository.refreshMessages()
        delay(2_500)
    }
}
