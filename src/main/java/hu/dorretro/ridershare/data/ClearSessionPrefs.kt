package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

/**
 * Pref-block helper for logout. Removes the auth token, cached user, and
 * active group ID.
 */
internal fun MutablePreferences.clearSessionPrefs() {
    // Removing an absent key does nothing, so repeated logout is harmless.
    remove(Keys.token)
    remove(Keys.user)
    remove(Keys.groupId)
}
