/*
 * A suspendable action that passes the captured offline-only flag to the repository when it is
 * invoked.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal class SetOfflineOnlyAction(
    private val repo: RiderRepository,
    private val offlineOnly: Boolean
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.setOfflineOnly(offlineOnly)
    }
}
