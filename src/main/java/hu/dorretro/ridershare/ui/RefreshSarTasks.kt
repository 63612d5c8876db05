/*
 * Refreshes both SAR task lists one after another, never in parallel.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun refreshAllSarTasks(repo: RiderRepository) {
    repo.refreshSarTasks()
    repo.refreshMySarTasks()
}
