/*
 * Wraps the repository's markZonesAsked call as a no-argument suspend function.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal class MarkZonesAction(private val repo: RiderRepository) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.markZonesAsked()
    }
}
