/*
 * Reloads groups, raising the shared retry flag for the whole reload.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.RiderRepository

suspend fun reloadGroups(repository: RiderRepository, groupsRetrying: MutableState<Boolean>) {
    groupsRetrying.value = true
    try {
        // runCatching swallows any reload failure, including cancellation.
        runCatching { repository.forceReloadGroups() }
    } finally {
        groupsRetrying.value = false
    }
}
