/*
 * Suspending wrapper that logs out by delegating to the repository.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

suspend fun logoutCall(repo: RiderRepository) {
    repo.logout()
}
