/*
 * Preferences edit block that removes the stored user entry; an absent entry leaves preferences
 * unchanged.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences

private class ClearUserPreference : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.remove(RiderRepository.Keys.user)
    }
}
