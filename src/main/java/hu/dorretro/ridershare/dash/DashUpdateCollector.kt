/*
 * Refreshes the presentation texts on every Unit signal and ignores the value itself.
 */
package hu.dorretro.ridershare.dash

internal class DashUpdateCollector(private val presentation: DashPresentation) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        presentation.updateTexts()
    }
}
