/*
 * Starts a refresh of the user's own SAR tasks without waiting for it.
 */
package hu.dorretro.ridershare.voice

import kotlinx.coroutines.launch

fun Walkie.launchMySarTasksRefresh() {
    // Returns at once; the task refresh runs in scope, and its failures are swallowed.
    scope.launch { runCatching { repo.refreshMySarTasks() } }
}
