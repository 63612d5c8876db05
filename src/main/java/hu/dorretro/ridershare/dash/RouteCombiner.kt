package hu.dorretro.ridershare.dash

import hu.dorretro.ridershare.data.Route

/** Combine-transform producing Unit whenever the signal, the route/tour pair or the flag changes. */
class RouteCombiner {
    /**
     * Route, tour id and night flag are ignored; any change yields Unit.
     */
    suspend operator fun invoke(unit: Unit, pair: Pair<Route?, Long?>, night: Boolean) { }
}
