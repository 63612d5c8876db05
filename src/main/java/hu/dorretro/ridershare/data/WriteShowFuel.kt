/*
 * Stores the given flag under Keys.showFuel, overwriting any earlier value in these preferences.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeShowFuel(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.showFuel] = enabled
}
