/*
 * Stores the given flag under Keys.sarSound, overwriting any earlier value in these preferences.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeSarSound(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.sarSound] = enabled
}
