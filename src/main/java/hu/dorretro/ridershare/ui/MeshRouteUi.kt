/*
 * Two composables share routes over the mesh radio. One is a dialog where the user picks a
 * recipient and starts a send. The other is a banner that shows an incoming transfer and starts
 * navigation once a route has fully arrived. Sending runs mesh.sendRoute in the repository's
 * coroutine scope, and its callbacks write progress and completion back into the dialog's
 * remembered state. Receiving is driven only by the mesh's incomingRoute and receivedRoute flows
 * and by the navigator's active flag.
 */
package hu.dorretro.ridershare.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.mesh
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.nav.Navigator
import kotlinx.coroutines.launch

/** Recipient picker (group members plus riders heard over the mesh, without me;
 *  duplicates by id dropped) and send progress for sharing a route over the radio. */
@Composable
fun MeshSendRouteDialog(repo: RiderRepository, route: Route, title: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val mesh = context.mesh
    val members by repo.members.collectAsStateWithLifecycle()
    val heardBy by mesh.heardBy.collectAsStateWithLifecycle()
    // Read once per composition from the current value rather than collected; when it is null the
    // filter below removes nobody.
    val meId = repo.user.value?.id

    val names = mesh.peopleNames()
    // Group members come first, then heard ids that have an entry in peopleNames; heard ids
    // without a name are dropped. Because distinctBy keeps the first occurrence, a member's name
    // wins over the mesh name for the same id.
    val candidates = members.map { it.id to it.name } +
        heardBy.keys.mapNotNull { id -> names[id]?.let { id to it } }
    val people = candidates.filter { it.first != meId }
        .distinctBy { it.first }
        .sortedBy { it.second.lowercase() }
    // Set only on first composition: an empty people list starts on null, which is the
    // channel-wide entry, and later changes to people do not reset the choice.
    var recipientId by remember { mutableStateOf(people.firstOrNull()?.first) }
    // Null means the picker is shown; any pair (sent, total) switches the body and buttons to the
    // progress view.
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var done by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.mesh_send_route_title)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Distance is divided by 1000 and labelled km, so 12345 becomes " · 12.3 km"; a
                // null distance adds nothing.
                val km = route.distance?.let { " · %.1f km".format(it / 1000.0) } ?: ""
                Text("„$title”$km", fontWeight = FontWeight.SemiBold)
                val p = progress
                if (p != null) {
                    val (sent, total) = p
                    // Set by sendRoute's onDone callback; until then the label shows the running
                    // count.
                    val label = if (done)
                        "✔ Elküldve: $total csomag"
                    else
                        "Küldés: $sent/$total csomag"
                    Text(label)
                    // The total > 0 guard covers the 0 to 0 placeholder set when sending starts,
                    // which would otherwise divide by zero.
                    LinearProgressIndicator(
                        progress = { if (total > 0) sent / total.toFloat() else 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "A címzett telefonján is látszik, hány csomag jött meg; a hiányzókat " +
                            "magától újrakéri.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text("Kinek?", style = MaterialTheme.typography.labelLarge)
                    // The channel-wide option comes after the individual recipients.
                    val entries: List<Pair<Long?, String>> = people +
                        (null to "📢 Mindenkinek a csatornán")
                    // Tapping the row or the radio button sets the same id; the channel entry
                    // carries a null id, which is passed unchanged to sendRoute.
                    entries.forEach { (id, name) ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { recipientId = id },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = recipientId == id,
                                onClick = { recipientId = id },
                            )
                            Text(name)
                        }
                    }
                    Text(
                        "Egy útvonal általában 5–15 csomag, csomagonként kb. 1 mp a rádión.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            if (progress == null) {
                // Progress is set to 0 to 0 at once so the UI leaves picker mode before the first
                // callback arrives. The recipient is copied to rcpt, and the send is launched in
                // repo.scope so it keeps running after the dialog is dismissed.
                Button(
                    onClick = {
                        progress = 0 to 0
                        val rcpt = recipientId
                        repo.scope.launch {
                            mesh.sendRoute(rcpt, title, route, context,
                                onProgress = { progress = it },
                                onDone = { done = it })
                        }
                    },
                ) {
                    Text("Küldés")
                }
            } else {
                // Dismissing here does not cancel the send, because the job belongs to repo.scope
                // and not to this composable.
                TextButton(onClick = onDismiss) { Text(if (done) "Kész" else "Bezárás (megy tovább)") }
            }
        },
        dismissButton = {
            if (progress == null) TextButton(onClick = onDismiss) {
                Text("Mégse")
            }
        },
    )
}

/** Progress banner for a route arriving over the radio; once it has been received,
 *  the route is handed to the navigator. */
@Composable
fun MeshRouteInbox(navigator: Navigator) {
    val context = LocalContext.current
    val mesh = context.mesh
    val incomingRoute by mesh.incomingRoute.collectAsStateWithLifecycle()
    val receivedRoute by mesh.receivedRoute.collectAsStateWithLifecycle()
    // The banner is drawn only while incomingRoute is non-null and no navigation is active; the
    // effect below still runs during a ride.
    val navState by navigator.state.collectAsStateWithLifecycle()
    // Hidden while a ride is active.
    incomingRoute?.takeIf { !navState.active }?.let { inc ->
        Box(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(12.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFF14532D),
                contentColor = Color.White,
                shadowElevation = 6.dp,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("📻 ${inc.from} útvonalat küld: ${inc.title}",
                        fontWeight = FontWeight.SemiBold)
                    // Counts come straight from the incoming state, for example 3/8 fills the bar
                    // to 0.375.
                    Text("${inc.got}/${inc.total} csomag")
                    LinearProgressIndicator(
                        progress = { if (inc.total > 0) inc.got / inc.total.toFloat() else 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFBBF7D0),
                        trackColor = Color.White.copy(alpha = 0.25f),
                    )
                }
            }
        }
    }
    // Keyed on the received route's id, so the effect restarts only for a different id; a restart
    // with a null route returns immediately.
    LaunchedEffect(receivedRoute?.id) {
        val rr = receivedRoute ?: return@LaunchedEffect
        // The route is consumed before navigation is attempted, so this happens whether or not
        // startWithRoute reports an error.
        mesh.consumeReceivedRoute()
        // A non-null error string is translated and shown instead of the success message; the
        // distance suffix is added only for a positive distance.
        val err = navigator.startWithRoute(rr.route, rr.title)
        val msg = err?.let { tr(it) }
            ?: tr("📻 ${rr.from} útvonala: „${rr.title}”" +
                (rr.route.distance?.takeIf { it > 0 }?.let { " · %.1f km".format(it / 1000.0) } ?: "") +
                " – navigálok rajta")
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
