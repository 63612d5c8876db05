/*
 * Unpacks each settings-and-landscape pair from the combined flow and hands both values to the
 * activity to apply the display mode.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.DisplaySettings
import kotlinx.coroutines.flow.FlowCollector

internal class DisplayCollector(private val activity: MainActivity) : FlowCollector<Pair<DisplaySettings, Boolean>> {

    override suspend fun emit(value: Pair<DisplaySettings, Boolean>) {
        val (settings, landscape) = value
        activity.applyDisplayMode(settings, landscape)
    }
}
