/*
 * Logs out through the repository, silently discarding any failure it raises.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

suspend fun logoutGate(repo: RiderRepository) {
    runCatching { repo.logout() }
}
