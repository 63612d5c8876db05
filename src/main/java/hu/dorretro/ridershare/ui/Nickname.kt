/*
 * Two Compose dialogs built on RiderRepository. The first blocks the user until they submit a
 * nickname and a real name. The second polls for announcements and shows them one at a time. Both
 * keep their inputs in remembered Compose state and run repository calls on a scope from
 * rememberCoroutineScope, which is cancelled when the composable leaves composition. Neither
 * dialog can be dismissed from outside: the gate stays up until the caller stops showing it, and
 * each announcement stays up until its button is pressed.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.Announcement
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val NICKNAME_WHY =
    "🛡 A szuperzöldek miatt szükséges, hogy védjünk benneteket. A becenév " +
        "mindenki számára látható, a valódi név csak az oldal adminisztrátorai számára."

/**
 * Kötelező becenév beállítása.
 */
@Composable
fun NicknameGateDialog(repo: RiderRepository, realNameNow: String) {
    val scope = rememberCoroutineScope()
    var nickname by remember { mutableStateOf("") }
    // The parameter only seeds the field once, because remember has no key, so later changes to
    // realNameNow do not overwrite what the user typed.
    var realName by remember { mutableStateOf(realNameNow) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = {}, // nem zárható
        title = { Text("Mielőtt az oszlopba kötöznénk") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(NICKNAME_WHY, style = MaterialTheme.typography.bodyMedium)
                // take(40) cuts longer input, including pastes, down to its first 40 characters.
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it.take(40) },
                    label = { Text("Becenév (mindenki látja)") },
                    placeholder = { Text("pl. Kavicsvadász") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = realName,
                    onValueChange = { realName = it.take(60) },
                    label = { Text("Valódi neved (csak admin látja)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Holds the message from the last failed save and is cleared each time the button
                // is pressed.
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy && nickname.isNotBlank() && realName.isNotBlank(),
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // A success changes no local state, so closing the dialog after a save is
                        // up to the caller. A failure shows the exception message, or the fallback
                        // when the message is null.
                        runCatching { repo.setNickname(nickname, realName) }
                            .onFailure { error = it.message ?: "Hiba történt" }
                        // This runs after both outcomes and re-enables the button.
                        busy = false
                    }
                },
            ) { Text("Mentés") }
        },
    )
}

/** Közlemények: 3 percenként lekéri az üzeneteket, egyenként dialogban mutatja. */
@Composable
fun AnnouncementsPopup(repo: RiderRepository) {
    // Announcements waiting to be shown, in arrival order. Because this is a state list, removing
    // the head recomposes and shows the next one.
    val queue = remember { mutableStateListOf<Announcement>() }
    val scope = rememberCoroutineScope()
    // The Unit key starts the polling loop once per entry into composition.
    LaunchedEffect(Unit) {
        while (true) {
            // A failed fetch is ignored until the next round. Only ids currently in the queue are
            // filtered out: with the queue holding [5] and a fetch returning [5, 7], only 7 is
            // appended.
            runCatching { repo.api.announcements() }.onSuccess { fresh ->
                fresh.filter { f -> queue.none { it.id == f.id } }.forEach { queue.add(it) }
            }
            // A delay of 180,000 ms is three minutes. The loop ends only when the effect is
            // cancelled.
            delay(180_000)
        }
    }
    queue.firstOrNull()?.let { a ->
        AlertDialog(
            onDismissRequest = {}, // olvasásig (gombig) nem tünteti el
            title = { Text("📣 " + a.title.ifBlank { "Üzenet a DirtPingtől" }) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(a.body) } },
            confirmButton = {
                Button(onClick = {
                    queue.remove(a)
                    scope.launch { runCatching { repo.api.announcementSeen(a.id) } }
                }) { Text("Rendben") }
            },
        )
    }
}
