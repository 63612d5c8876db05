/*
 * Shows the ride in progress: a full-screen map that follows the rider along the navigator's
 * route, with a top panel, a column of round buttons at the bottom right and a push-to-talk banner
 * in the middle. Route, night mode, own fix, rider positions, group, user and members come from
 * state flows of the navigator and the repository, collected with lifecycle awareness, so the
 * screen recomposes whenever any of them changes. Three effects started on entry run for as long
 * as the screen is shown: collecting incoming messages, polling rider data, and clearing a notice
 * after four seconds. Local state covers map following, the message on show, the notice, where
 * dictation started and the mesh-send dialog.
 */
package hu.dorretro.ridershare.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.dash.DashActivity
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.nav.Navigator
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The ride in progress: the map following me on the route, the next maneuver, messages read aloud, quick places, stopping. */
@Composable
fun NavigationScreen(repo: RiderRepository, navigator: Navigator) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object itself is kept next to the delegated value so that NavigationPanel receives
    // it unread and can observe it on its own.
    val nav = navigator.state.collectAsStateWithLifecycle()
    val s by nav
    val night = repo.night.collectAsStateWithLifecycle()
    val me by repo.myFix.collectAsStateWithLifecycle()
    val locations by repo.locations.collectAsStateWithLifecycle()
    val meshRiders by repo.meshRiders.collectAsStateWithLifecycle()
    val group by repo.selectedGroup.collectAsStateWithLifecycle()
    val user by repo.user.collectAsStateWithLifecycle()
    val members by repo.members.collectAsStateWithLifecycle()
    // Following starts on; zooming out on the map turns it off, and the button below toggles it.
    val follow = remember { mutableStateOf(true) }
    val incoming = remember { mutableStateOf<Message?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Holds the fix where dictation began; the dictation result becomes a place at that fix with
    // the "other" kind, and while it is null the spoken name is dropped.
    val voiceAt = remember { mutableStateOf<Fix?>(null) }
    var sendOverMesh by remember { mutableStateOf(false) }
    val dictate = rememberSpeechInput { name -> voiceAt.value?.let { at -> scope.launch { createPoiAndNotify(repo, name, at, "other", notice) } } }
    // Keyed on Unit, so it starts once when the screen enters composition and collects until the
    // screen leaves.
    LaunchedEffect(Unit) { repo.incoming.collect(IncomingMessageCollector(navigator, incoming)) }
    // runCatching ends polling quietly on an exception instead of letting it escape the effect.
    LaunchedEffect(Unit) { runCatching { pollRiderData(repo) } }
    // Keyed on the notice text, so each new notice restarts the four-second timer; clearing it
    // relaunches the effect, which then does nothing.
    LaunchedEffect(notice.value) { if (notice.value != null) { delay(4_000); notice.value = null } }
    Box(Modifier.fillMaxSize()) {
        RiderMap(
            riders = mergeMeshRiders(locations, meshRiders),
            tour = null,
            fitKey = null,
            modifier = Modifier.fillMaxSize(),
            navRoute = s.route?.geometry,
            footSegments = s.route?.footSegments.orEmpty(),
            turns = s.route?.turns.orEmpty(),
            me = me,
            follow = follow.value,
            followOffsetY = 0.25f,
            night = night.value,
            onUserZoomOut = { follow.value = false },
        )
        NavigationPanel(repo, scope, dictate, nav, night, incoming, notice, voiceAt, Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(8.dp))
        Column(Modifier.align(Alignment.BottomEnd).padding(12.dp), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The push-to-talk controls appear only with a selected group, and only for a user
            // whose sar flag is true or when radioForAll is set.
            group?.takeIf { user?.sar == true || repo.radioForAll }?.let { g -> PttControls(g.id, members, user?.id) }
            SmallFloatingActionButton({ follow.value = !follow.value }) { FollowIconContent(follow)() }
            SmallFloatingActionButton({ scope.launch { toggleNightMode(repo, night) } }) { NightIconContent(night)() }
            // Sending over mesh is offered only while a route exists.
            s.route?.let { SmallFloatingActionButton({ sendOverMesh = true }) { Text("📻") } }
            if (DashActivity.supported) SmallFloatingActionButton({ context.startActivity(Intent(context, DashActivity::class.java)) }) { Text("🏍") }
            // Navigation is stopped at once; the stop checkpoint work then runs in the screen's
            // coroutine scope.
            Button({ navigator.stop(); scope.launch { StopCheckpointBlock(repo)(this) } }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text(tr("Vége")) }
        }
        PttBanner(Modifier.align(Alignment.Center))
    }
    // The dialog needs both a route and the flag; closing it clears the flag, and losing the route
    // hides it as well.
    s.route?.takeIf { sendOverMesh }?.let { MeshSendRouteDialog(repo, it, s.title) { sendOverMesh = false } }
}
