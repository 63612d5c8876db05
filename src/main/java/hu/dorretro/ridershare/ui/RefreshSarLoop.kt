/*
 * Refreshes Sar tasks every 30 seconds, and Sar tracks on every other round, while the given scope
 * stays active.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun refreshSarLoop(scope: CoroutineScope, repository: RiderRepository) {
    // Tracks refresh only when tick is even (rounds 0, 2, 4…), so about every 60 seconds.
    var tick = 0
    while (scope.isActive) {
        // lehető GPS-nyomvonal-frissítés ~percenként (~30 mp-enként pingelünk)
        if (tick % 2 == 0) repository.refreshSarTracks()
        repository.refreshSarTasks()
        tick++
        delay(30_000L)
    }
}
