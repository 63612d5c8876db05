/*
 * Adapts the navigator into a flow collector, handing each emitted fix to onFix in order.
 */
package hu.dorretro.ridershare.nav

import hu.dorretro.ridershare.data.Fix

import kotlinx.coroutines.flow.FlowCollector

internal class FixCollector(
    private val navigator: Navigator
) : FlowCollector<Fix> {
    override suspend fun emit(value: Fix) {
        navigator.onFix(value)
    }

}
