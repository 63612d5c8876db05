/*
 * Starts a refresh of the SAR "me" data without waiting for it.
 */
package hu.dorretro.ridershare.voice

import kotlinx.coroutines.launch

fun Walkie.launchSarMeRefresh() {
    // Returns at once; the refresh runs in scope and its failures are swallowed.
    scope.launch { runCatching { repo.refreshSarMe() } }
}
