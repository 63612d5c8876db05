package hu.dorretro.ridershare.dash

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that reapplies the tiles and updates the night button label on every emission.
 */
class NightButtonUpdater(private val presentation: DashPresentation) : FlowCollector<Unit> {
    /**
     * Tiles are reapplied before the label is set on each emission.
     */
    override suspend fun emit(value: Unit) {
        presentation.applyTiles()
        // The label comes from the repository's current night value, not from the emitted Unit.
        presentation.nightButton.text = if (presentation.repo.night.value) "☀" else "🌙"
    }
}
