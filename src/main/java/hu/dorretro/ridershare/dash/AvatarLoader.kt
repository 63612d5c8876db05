package hu.dorretro.ridershare.dash

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that fetches un-cached avatar URLs, updating [hu.dorretro.ridershare.dash.DashPresentation.avatars].
 * [hu.dorretro.ridershare.dash.DashPresentation.redrawMap] is called once all fetches are done.
 */
class AvatarLoader(
    private val presentation: DashPresentation,
    private val scope: CoroutineScope,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Null avatar URLs are dropped, and URLs already in the cache are not fetched again.
        presentation.repo.locations.value.mapNotNull { it.avatarUrl }
            .filter { it !in presentation.avatars }.forEach { avatarUrl ->
                // Failed fetches are skipped; only loaded bitmaps are cached. A cancellation goes on.
                scope.runCatching { presentation.repo.avatars.get(avatarUrl) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()?.let { presentation.avatars[avatarUrl] = it }
            }
        // Runs after the loop even when nothing new was fetched or every fetch failed.
        presentation.redrawMap()
    }
}
