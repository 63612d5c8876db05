/*
 * Click handler that passes the row's user id to onProfile, and does nothing when onProfile is
 * null.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RecordRow

class ProfileClick(
    private val onProfile: ((Long) -> Unit)?,
    private val r: RecordRow,
) : () -> Unit {
    override fun invoke() { onProfile?.invoke(r.user.id) }
}
