/*
 * Stores the given flag under Keys.protectedAreas, overwriting any earlier value in these
 * preferences.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeProtectedAreas(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.protectedAreas] = enabled
}
