/*
 * Refreshes all repository data over and over for as long as the given scope stays active.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class RefreshLoop(
    private val repo: RiderRepository
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // The wait comes first, so the first refresh happens ten seconds after start.
            delay(10_000)
            // Failures are swallowed so one bad refresh does not end the loop.
            runCatching { repo.refreshAll() }
        }
    }
}
