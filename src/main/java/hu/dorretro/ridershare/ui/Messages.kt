/*
 * Renders a full-screen group messaging panel. It sorts the given messages by creation time, shows
 * each one as a bubble, and sends either to the whole team or privately to one member.
 * MessagesDialog keeps the recipient, draft text, in-flight flag, error text and menu-open flag in
 * remembered Compose state. MessageBubble passes reply and report taps back through callbacks, and
 * the reply callback rewrites that recipient state. Sending runs the suspending onSend in the
 * composition's coroutine scope and clears the draft only when the send succeeds.
 */
package hu.dorretro.ridershare.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.User
import kotlinx.coroutines.launch

@Composable
private fun MessageBubble(
    m: Message,
    mine: Boolean,
    onReply: () -> Unit,
    onReport: (() -> Unit)? = null,
) {
    // A message counts as private whenever it carries a target user id. In that case the header
    // gets a lock marker and a recipient part.
    val priv = m.toUserId != null
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each bubble is at most 320dp wide. The user's own bubbles use the primary container
        // colour and sit at the end of the row; everyone else's sit at the start.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(
                    if (mine) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The header is built from up to three parts. For a private message the user sent, it
            // shows toName, or nothing after the arrow if that is null. For a private message
            // received, it shows the fixed "neked" text instead. A team name is appended
            // independently, so one header can carry both the private part and the team part.
            val who = buildString {
                append(if (mine) "Te" else m.fromName)
                if (priv) append(" → 🔒 " + (if (mine) (m.toName ?: "") else "neked"))
                m.teamName?.let { append(" → 👥 " + it) }
            }
            Text(
                who,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
                color = if (mine) MaterialTheme.colorScheme.onPrimaryContainer
                        else Color(parseColor(m.fromColor)),
            )
            Text(m.text, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatDate(m.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Reply and report appear only on messages from other people that are not system
                // messages. Report additionally needs the dialog to have been given a report
                // callback.
                if (!mine && !m.system) {
                    TextButton(onClick = onReply, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        Text("Válasz")
                    }
                }
                if (!mine && !m.system && onReport != null) {
                    TextButton(onClick = onReport, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        Text("🚩")
                    }
                }
            }
        }
    }
}

/** Team messaging dialog. */
@Composable
fun MessagesDialog(
    me: User?,
    groupName: String,
    members: List<User>,
    messages: List<Message>,
    initialTo: User? = null,
    onRead: () -> Unit,
    onSend: suspend (String, Long?) -> Unit,
    onDismiss: () -> Unit,
    onReport: ((Message) -> Unit)? = null,
) {
    // Hardware/gesture back inside the dialog closes it, not the app below.
    BackHandler(onBack = onDismiss)
    val scope = rememberCoroutineScope()
    // The recipient starts as initialTo, but only on first composition. This remember has no key,
    // so a later change to initialTo does not reset a recipient the user has already picked.
    var to by remember { mutableStateOf(initialTo) }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var pick by remember { mutableStateOf(false) }
    // The list is re-sorted only when the messages argument changes, not on every recomposition.
    val sorted = remember(messages) { messages.sortedBy { it.createdAt } }
    val listState = rememberLazyListState()
    // Drops the current user from the recipient candidates. When me is null, each member is
    // compared against a null id instead.
    val others = members.filter { it.id != me?.id }

    // Keyed on the message count, so this runs on first show and whenever the count changes. An
    // edit that keeps the count the same does not mark messages read or scroll. onRead is called
    // before the list jumps to the last index, which is the newest message because the list is
    // sorted ascending.
    LaunchedEffect(sorted.size) {
        onRead()
        if (sorted.isNotEmpty()) listState.scrollToItem(sorted.size - 1)
    }

    // Full-screen: keep the header clear of the status bar and the input above the IME.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "💬 Üzenetek",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        groupName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onDismiss) { Icon(Icons.Default.Close, "Bezárás") }
            }
            HorizontalDivider()

            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The hint row exists only when there are no messages. So whenever messages are
                // present, list indices line up one-to-one with sorted.
                if (sorted.isEmpty()) {
                    item {
                        Text(
                            "Nincs üzenet. Küldj az egész csapatnak, vagy válassz címzettet privátnak.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Items are keyed by message id, so bubbles keep their identity when new messages
                // arrive. LazyColumn rejects duplicate keys, so two messages sharing an id would
                // fail here.
                items(sorted, key = { it.id }) { m ->
                    val mine = m.fromUserId == me?.id
                    MessageBubble(
                        m, mine,
                        onReply = {
                            to = if (m.toUserId == me?.id) {
                                others.firstOrNull { it.id == m.fromUserId } ?: User(m.fromUserId, m.fromName, "", "")
                            } else null
                        },
                        onReport = if (onReport != null) {{ onReport(m) }} else null,
                    )
                }
            }

            HorizontalDivider()
            Column(
                Modifier.fillMaxWidth().padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = { pick = true }) {
                        val label =
                            if (to == null) "👥 Az egész csapatnak" else "🔒 Privát: " + to!!.name
                        Text(label, maxLines = 1)
                    }
                    DropdownMenu(expanded = pick, onDismissRequest = { pick = false }) {
                        DropdownMenuItem(
                            text = { Text("👥 Az egész csapatnak") },
                            onClick = { to = null; pick = false },
                        )
                        // If the current recipient is not among the members, for example the reply
                        // fallback user or an outside initialTo, it is listed first. That way the
                        // menu still offers it next to the regular members.
                        val extra = to?.takeIf { t -> others.none { it.id == t.id } }
                        (listOfNotNull(extra) + others).forEach { m ->
                            DropdownMenuItem(
                                text = { Text("🔒 ${m.name}") },
                                onClick = { to = m; pick = false },
                            )
                        }
                    }
                }
                // Shows the error from the most recent failed send. It is cleared as soon as the
                // next send starts.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(500) },
                        modifier = Modifier.weight(1f),
                        placeholder = {
                            Text(to?.let { "Üzenet neki: ${it.name}" } ?: "Üzenet a csapatnak")
                        },
                        maxLines = 4,
                    )
                    // The button is enabled only with non-blank text and no send already running,
                    // which blocks double taps. The text sent is trimmed, so "  hi " goes out as
                    // "hi".
                    IconButton(
                        onClick = {
                            val t = text.trim()
                            sending = true; err = null
                            scope.launch {
                                // On success the draft is cleared and the error becomes null. On
                                // failure the exception's message is shown, or a fixed fallback
                                // text if it has none. The sending flag is reset in both cases.
                                err = runCatching { onSend(t, to?.id) }
                                    .fold({ text = ""; null }, { it.message ?: "Nem sikerült elküldeni." })
                                sending = false
                            }
                        },
                        enabled = text.isNotBlank() && !sending,
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "Küldés") }
                }
            }
        }
    }
}
