/*
 * Stores DisplaySettings as one JSON string under Keys.display, encoded by ApiClient.json,
 * replacing any earlier value.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeDisplay(preferences: MutablePreferences, settings: DisplaySettings) {
    preferences[Keys.display] = ApiClient.json.encodeToString(DisplaySettings.serializer(), settings)
}
