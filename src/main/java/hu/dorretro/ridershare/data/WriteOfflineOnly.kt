/*
 * Stores the given flag under Keys.offlineOnly, overwriting any earlier value in these
 * preferences.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeOfflineOnly(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.offlineOnly] = enabled
}
