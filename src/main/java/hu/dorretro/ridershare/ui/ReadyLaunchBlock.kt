/*
 * Once the repository reports ready, it starts location sharing each time sharing is on and the
 * user has accepted the terms.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal class ReadyLaunchBlock(
    private val repository: RiderRepository,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Wait until the repository is ready before watching the sharing state
        repository.ready.first(ReadyFilter())
        // combine emits again on each change of either flow, so the service start can be requested
        // more than once.
        combine(repository.sharing, repository.user, SharingAndUserFilter())
            .collect(LocationSharingCollector(activity))
    }
}
