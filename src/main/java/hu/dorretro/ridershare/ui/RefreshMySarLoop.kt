/*
 * Calls refreshMySarTasks every 30 seconds until the given scope stops being active.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun refreshMySarLoop(scope: CoroutineScope, repository: RiderRepository) {
    while (scope.isActive) {
        repository.refreshMySarTasks()
        // The first refresh runs at once; each wait follows a call.
        delay(30_000L)
    }
}
