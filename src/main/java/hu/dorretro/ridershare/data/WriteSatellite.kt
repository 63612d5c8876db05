package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

/**
 * Turning satellite off leaves topo as it was, so both can end up off.
 */
fun writeSatellite(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.satellite] = enabled
    // Turning satellite on switches the topo layer off.
    if (enabled) preferences[Keys.topo] = false
}
