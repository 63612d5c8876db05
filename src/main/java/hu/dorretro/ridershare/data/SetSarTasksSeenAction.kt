/*
 * Replaces the set of seen SAR task ids stored under the given key with the next set, overwriting
 * the stored set rather than merging into it.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class SetSarTasksSeenAction(
    private val key: Preferences.Key<Set<String>>,
    private val nextSeen: Set<String>
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[key] = nextSeen
    }
}
