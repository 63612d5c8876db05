/*
 * Stores the style string as given under Keys.routeStyle, with no check on its value.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

fun writeRouteStyle(preferences: MutablePreferences, style: String) {
    preferences[Keys.routeStyle] = style
}
