/*
 * Applies every change of the repository's display settings or landscape flag to the activity.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

internal class DisplayLaunchBlock(
    private val repository: RiderRepository,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing is emitted until both flows have a value; after that, a change in either one
        // emits again.
        combine(repository.display, repository.landscapeView, DisplayAndLandscapeMapper())
            .collect(DisplayCollector(activity))
    }
}
