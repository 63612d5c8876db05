/*
 * Shows each incoming chat message in the dash presentation unless the signed-in user sent it. It
 * sets the text, the reaction buttons and the box visibility, and stores messageUntil, the moment
 * the message should stop being shown.
 */
package hu.dorretro.ridershare.dash

import android.view.View
import hu.dorretro.ridershare.data.Message
import kotlinx.coroutines.flow.FlowCollector

internal class DashMessageCollector(private val presentation: DashPresentation) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        val me = presentation.repo.user.value
        // If no user is loaded yet, every message is shown, including your own.
        if (me != null && value.fromUserId == me.id) return
        // A direct recipient takes priority over a team name, so a message that has both gets only
        // the direct marker.
        val to = when {
            value.toUserId != null -> " → neked"
            value.teamName != null -> " (${value.teamName})"
            else -> ""
        }
        presentation.messageText.text = "💬 ${value.fromName}$to: ${value.text}"
        presentation.shownMessage = value
        // Reactions are offered only on touch displays and only for a positive sender id.
        presentation.reactButtons.visibility = if (presentation.touchEnabled && value.fromUserId > 0) View.VISIBLE else View.GONE
        presentation.messageBox.visibility = View.VISIBLE
        // ~80 ms/karakter, legalább 8 mp, max 25 mp; touch-kijelzőn legalább 20 mp.
        val base = (value.text.length * 80L + 8000L).coerceAtMost(25_000)
        // For example, 50 characters give 50*80+8000 = 12000 ms, which a touch display raises to
        // 20000 ms. 300 characters give 32000 ms, which is capped at 25000 ms.
        presentation.messageUntil = System.currentTimeMillis() + (if (presentation.touchEnabled) maxOf(base, 20_000L) else base)
    }
}
