package hu.dorretro.ridershare.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.updater
import hu.dorretro.ridershare.update.Updater
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val repo = this.repository
        val navigator = this.navigator

        lifecycleScope.launch {
            // Suspends until the stored session has loaded, so the refresh and the permission
            // offer never run against an empty session.
            repo.ready.first { it }
            repo.refresh()
            repo.maybeOfferPermissions(this@MainActivity)
        }
        handleIntent(intent)
        // Place links captured while the app is running open in the repo's place-link handler.
        lifecycleScope.launch {
            LinkCapture.urls.collect { url ->
                val segs = runCatching { url.toUri() }.getOrNull()
                    ?.takeIf { it.host?.endsWith("placelinks.example") == true }?.pathSegments.orEmpty()
                if (segs.size >= 2 && segs[0] == "h") repo.openPlaceLink(segs[1], url.toUri().getQueryParameter("n"))
            }
        }

        setContent {
            val night by repo.night.collectAsStateWithLifecycle()
            RiderShareTheme(night) {
                val ready by repo.ready.collectAsStateWithLifecycle()
                val user by repo.user.collectAsStateWithLifecycle()
                val nav by navigator.state.collectAsStateWithLifecycle()
                // Display settings: the frame drawn around the content.
                val display by repo.display.collectAsStateWithLifecycle()
                // The comms mode a signed-in user is actually in: SAR-role or radio-for-all,
                // and only once the terms are accepted.
                val isSar = user?.let { (it.sar || repo.radioForAll) && it.termsAccepted } == true
                // Re-run when the account or the SAR mode changes.
                LaunchedEffect(user?.id, isSar) {
                    // Changing either key cancels the previous run and starts a new one, so the
                    // long-lived work always matches the current account and SAR mode, including
                    // after sign-out, when the id is null.
                    this@MainActivity.repository.startLongLived(this@MainActivity, appForeground = isSar)
                }
                DisplayFrame(display) {
                    when {
                        // Never flash a login screen for a returning user before the stored session loads.
                        // Boot splash until the session is ready.
                        !ready -> Surface(modifier = Modifier.fillMaxSize()) {
                            Image(painter = painterResource(R.drawable.boot_splash), contentDescription = null, modifier = Modifier.fillMaxSize())
                        }
                        user == null -> LoginScreen(repo)
                        // Signed in but not yet accepted the terms → can't use the app (the gate dialog below
                        // overlays this screen).
                        !user!!.termsAccepted -> Surface(modifier = Modifier.fillMaxSize()) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Fogadd el az Adatvédelmi nyilatkozatot a folytatáshoz.")
                            }
                        }
                        // Active ride → full-screen navigation, with the offline banner under it.
                        nav.active -> Column(modifier = Modifier.fillMaxSize()) {
                            // weight(1f) gives the navigation screen whatever height the offline
                            // banner leaves.
                            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                                NavigationScreen(repo, navigator)
                            }
                            OfflineBanner(repo)
                        }
                        else -> HomeScreen(repo)
                    }
                    // Terms gate comes after the screen branch so it overlays the whole signed-in app.
                    val u = user
                    // The local copy lets the compiler smart-cast u to non-null; the delegated
                    // user property can't be smart-cast.
                    if (ready && u != null && !u.termsAccepted) TermsGateDialog(repo)
                    // Another rider's "route with me" invitations.
                    if (ready && u != null && u.termsAccepted) MeshRouteInbox(navigator)
                    // A signed-in user who accepted the terms must set a nickname first.
                    if (ready && u != null && u.termsAccepted && !u.nicknameSet) NicknameGateDialog(repo, u.realName ?: u.name)
                    // Announcements popup for signed-in users who accepted the terms.
                    if (ready && u != null && u.termsAccepted) AnnouncementsPopup(repo)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Check for an app update whenever the app returns to the foreground.
        lifecycleScope.launch { this@MainActivity.updater.check() }
    }

    override fun onStop() {
        super.onStop()
        val repo = this.repository
        // Launched on the repository's scope rather than the activity's, so the background work
        // isn't cancelled if the activity is destroyed after stopping.
        repo.scope.launch { repo.onAppBackground() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links delivered to an already running instance take the same path as the launch intent.
        handleIntent(intent)
    }

    /** App-link taps carry a VIEW intent on https://placelinks.example/h/<id>; the id and the optional `n`
     *  query parameter go to the repo's place-link handler. */
    private fun handleIntent(intent: Intent?) {
        // Install a staged update when the intent asks for it.
        if (intent?.getBooleanExtra(EXTRA_INSTALL_UPDATE, false) == true) this.updater.requestInstall(this)
        // The update-install check comes first, so it also runs on intents that carry no data.
        val data = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW || data.host?.endsWith("placelinks.example") != true) return
        val segments = data.pathSegments          // [h, <id>, ...]
        // Any path segments after the id are ignored.
        if (segments.size < 2 || segments[0] != "h") return
        this.repository.openPlaceLink(segments[1], data.getQueryParameter("n"))
    }

    companion object {
        const val EXTRA_INSTALL_UPDATE = Updater.EXTRA_INSTALL_UPDATE
    }
}
