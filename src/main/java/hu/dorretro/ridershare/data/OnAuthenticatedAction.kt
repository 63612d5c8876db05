/*
 * Saves a successful authentication response into preferences: the token as is, and the user as
 * JSON encoded with ApiClient's shared serializer.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences

internal class OnAuthenticatedAction(
    private val res: AuthResponse
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[RiderRepository.Keys.token] = res.token
        p[RiderRepository.Keys.user] = ApiClient.json.encodeToString(User.serializer(), res.user)
    }
}
