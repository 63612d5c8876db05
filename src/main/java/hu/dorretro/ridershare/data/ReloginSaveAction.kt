/*
 * Writes a token and user into the same preference keys as OnAuthenticatedAction, but takes them
 * as separate values instead of a response.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences

internal class ReloginSaveAction(
    private val token: String,
    private val user: User
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[RiderRepository.Keys.token] = token
        p[RiderRepository.Keys.user] = ApiClient.json.encodeToString(User.serializer(), user)
    }
}
