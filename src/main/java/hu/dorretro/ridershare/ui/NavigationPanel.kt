/*
 * Stacks the riding screen vertically: the next-maneuver panel from the navigation state, a
 * message card while a message is pending, the quick keys, and a notice line when one is set. It
 * reads the passed-in State values, so changes to navigation, night mode, the pending message or
 * the notice recompose it. The incoming, notice and voiceAt states are shared with the caller and
 * with the quick-key helpers that receive them.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.nav.Maneuvers
import hu.dorretro.ridershare.nav.NavState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A navigációs panel (következő manőver, üzenetkártya, gyorsgombok, értesítés). */
@Composable
fun NavigationPanel(
    repository: RiderRepository,
    scope: CoroutineScope,
    dictate: () -> Unit,
    nav: State<NavState>,
    night: State<Boolean>,
    incoming: MutableState<Message?>,
    notice: MutableState<String?>,
    voiceAt: MutableState<Fix?>,
    modifier: Modifier,
) {
    // Children sit 10dp apart, in the order they are declared below.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A következő manőver.
        ManeuverPanel(
            icon = nav.value.nextStep?.let { Maneuvers.icon(it) },
            state = nav.value,
            night = night.value,
        )

        // The card exists only while incoming holds a message; setting incoming to null from
        // either callback removes it on the next recomposition.
        incoming.value?.let { msg ->
            val bmp = repository.avatars.peek(msg.fromAvatarUrl)
            MessageCard(
                message = msg,
                avatar = bmp,
                onDismiss = { incoming.value = null },
                onReply = {
                    incoming.value = null
                    // Gyors válasz a küldőnek; a hibát elnyeli.
                    scope.launch {
                        // The card is cleared before this coroutine starts, so it closes at once
                        // whatever the send outcome, and the reply goes to the sender of that
                        // message.
                        runCatching { repository.sendMessage("Rendben \uD83D\uDC4D", msg.fromUserId) }
                    }
                },
            )
        }

        // Both callbacks get the same notice state that the text below displays; only dictation
        // also gets voiceAt and the dictate callback.
        QuickKeys(
            onQuick = { q -> quickPoi(repository, scope, notice, q) },
            onDictate = { startVoice(repository, dictate, notice, voiceAt) },
        )

        // A null notice shows nothing; otherwise it is white text on a translucent black rounded
        // box.
        notice.value?.let { n ->
            Text(
                n,
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
