/*
 * Renders the content of one message card: a clickable avatar beside a column holding a header
 * label, the message text and the join, delete and edit request controls. Clicking the avatar goes
 * through a remembered TeamPaneProfileClick, which passes the sender's user id to onProfile. The
 * decision callbacks go unchanged to their controls, each with the message and the current user.
 * invoke must run inside composition; the card scope parameter is never read.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.AvatarCache
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.User

internal class TeamPaneMessageRow(
    private val cache: AvatarCache,
    private val msg: Message,
    private val onProfile: (Long) -> Unit,
    private val mine: Boolean,
    private val target: String,
    private val me: User,
    private val onDecideJoin: (Message, Boolean) -> Unit,
    private val onDecideDelete: (Message, Boolean) -> Unit,
    private val onDecideEdit: (Message, Boolean) -> Unit,
    private val onShowProposal: (Message) -> Unit,
) {
    // Content of the message card; the card's column scope is passed in as the receiver of the original lambda.
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The click object is remembered with onProfile and msg as keys, so a new one is built
            // only when either of them changes.
            Avatar(
                cache,
                msg.fromAvatarUrl,
                msg.fromName,
                msg.fromColor,
                28.dp,
                Modifier.clickable(onClick = remember(onProfile, msg) { TeamPaneProfileClick(onProfile, msg) })
            )
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Example: with mine true the label reads "Te → <target> · <formatAgo result>";
                // otherwise the sender's name replaces "Te".
                val label =
                    (if (mine) "Te" else msg.fromName) + " \u2192 " + target + " \u00b7 " + formatAgo(msg.createdAt)
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(text = msg.text)
                // The three control calls are stacked in this order beneath the message text.
                JoinRequestControls(msg, me, onDecideJoin)
                DeleteRequestControls(msg, me, onDecideDelete)
                EditRequestControls(msg, me, onDecideEdit, onShowProposal)
            }
        }
    }
}
