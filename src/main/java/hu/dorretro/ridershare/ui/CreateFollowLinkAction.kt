/*
 * Wraps the repository's follow-link creation as a no-argument suspend function, so it can be
 * passed wherever such a lambda is expected.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal class CreateFollowLinkAction(private val repo: RiderRepository) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.createFollowLink()
    }
}
