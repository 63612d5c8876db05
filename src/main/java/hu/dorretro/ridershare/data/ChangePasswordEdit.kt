/*
 * Preferences edit block that writes the given token under the repository's token key, replacing
 * any earlier value.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences

internal class ChangePasswordEdit(
    private val newToken: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[RiderRepository.Keys.token] = newToken
    }
}
