package hu.dorretro.ridershare.dash

import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.nav.NavState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold Flow wrapper that maps each [NavState] emission to a Pair<Route?, Long?>.
 */
class RouteTourFlow(
    private val upstream: Flow<NavState>,
) : Flow<Pair<Route?, Long?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Route?, Long?>>) {
        // Each collect starts a separate upstream collection with its own mapper, so collectors
        // share nothing.
        upstream.collect(RouteTourMapper(collector))
    }
}
