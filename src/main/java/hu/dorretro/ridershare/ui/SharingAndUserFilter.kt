/*
 * Returns true only when sharing is on and the user exists and has accepted the terms; a null user
 * gives false.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.User

internal class SharingAndUserFilter : suspend (Boolean, User?) -> Boolean {

    override suspend fun invoke(sharing: Boolean, user: User?): Boolean =
        sharing && user?.termsAccepted == true
}
