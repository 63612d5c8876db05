/*
 * Refreshes all repository data first; the update check runs only if that refresh returns
 * normally.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.update.Updater

suspend fun refreshAndCheckUpdate(repository: RiderRepository, updater: Updater) {
    repository.refreshAll()
    updater.check(0L)
}
