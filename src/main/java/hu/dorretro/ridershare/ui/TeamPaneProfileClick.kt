/*
 * Click handler that passes the message sender's user id to onProfile.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.Message

internal class TeamPaneProfileClick(
    private val onProfile: (Long) -> Unit,
    private val msg: Message,
) : () -> Unit {
    override operator fun invoke() {
        onProfile(msg.fromUserId)
    }
}
