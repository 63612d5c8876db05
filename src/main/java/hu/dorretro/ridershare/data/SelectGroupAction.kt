/*
 * Stores the chosen group id in preferences, or removes the key when the id is null so that no
 * group stays selected.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SelectGroupAction(
    private val id: Long?
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        if (id == null) p.remove(RiderRepository.Keys.groupId) else p[RiderRepository.Keys.groupId] = id
    }
}
