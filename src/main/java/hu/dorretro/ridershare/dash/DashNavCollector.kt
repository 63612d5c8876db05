package hu.dorretro.ridershare.dash

import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.nav.NavState

/** A három forrás bármelyikének változásakor csak jelzést (Unit) ad tovább. */
internal class DashNavCollector() : suspend (NavState, Fix?, Fix?) -> Unit {
    /**
     * The values are dropped on purpose because downstream only needs to know that something
     * changed.
     */
    override suspend fun invoke(
        nav: NavState,
        me: Fix?,
        other: Fix?,
    ) = Unit
}
