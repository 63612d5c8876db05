/*
 * Starts the location sharing service each time the combined sharing condition is true; a false
 * value does nothing here.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.location.LocationShareService
import kotlinx.coroutines.flow.FlowCollector

internal class LocationSharingCollector(private val activity: MainActivity) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            LocationShareService.start(activity)
        }
    }
}
