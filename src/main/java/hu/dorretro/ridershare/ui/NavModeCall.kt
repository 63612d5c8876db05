/*
 * Suspending wrapper that forwards a navigation mode id to the repository.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

suspend fun setNavModeCall(repo: RiderRepository, id: String) {
    repo.setNavMode(id)
}
