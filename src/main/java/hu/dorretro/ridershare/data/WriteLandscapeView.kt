/*
 * Stores the given flag under Keys.landscapeView, overwriting any earlier value in these
 * preferences.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeLandscapeView(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.landscapeView] = enabled
}
