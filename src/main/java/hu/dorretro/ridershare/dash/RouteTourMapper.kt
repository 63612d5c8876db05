package hu.dorretro.ridershare.dash

import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.nav.NavState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that wraps upstream [NavState] emissions into Pair<Route?, Long?> and
 * forwards to the downstream [collector].
 */
class RouteTourMapper(
    private val collector: FlowCollector<Pair<Route?, Long?>>,
) : FlowCollector<NavState> {
    override suspend fun emit(value: NavState) {
        // Every NavState becomes a pair even when route and tour id are unchanged.
        collector.emit(value.route to value.tourId)
    }
}
