package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences
import hu.dorretro.ridershare.data.RiderRepository.Keys

/**
 * Pref-block helper. Sets the guide-seen flag.
 */
internal fun MutablePreferences.markGuideSeenPrefs() {
    set(Keys.guideSeen, true)
}
