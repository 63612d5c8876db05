package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

/**
 * Pref-block helper. Writes or clears the current group ID depending on
 * whether the caller passed `null`.
 */
internal fun MutablePreferences.storeGroupIdPref(current: Long?) {
    // Null removes the key entirely, so later reads find no group.
    if (current == null) remove(Keys.groupId) else set(Keys.groupId, current)
}
