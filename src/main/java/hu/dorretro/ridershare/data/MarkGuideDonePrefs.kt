package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

/**
 * Pref-block helper. Persists the new set of guide-done step IDs under
 * [Keys.guideDone].
 */
internal fun MutablePreferences.markGuideDonePrefs(next: Set<String>) {
    set(Keys.guideDone, next)
}
