/*
 * Stores the given flag under Keys.sarVibrate, overwriting any earlier value in these preferences.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeSarVibrate(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.sarVibrate] = enabled
}
