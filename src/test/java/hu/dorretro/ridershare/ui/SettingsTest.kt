/*
 * Tests the settings reached from the ⋮ menu: the display optimisation switch, the offline maps
 * dialog, a manual update check, and a help topic run to its last step. The menu helper opens any
 * item on the same path. The offline maps test sets a Wi-Fi connection on the shadow connectivity
 * manager and has the stub serve a routing pack. The update test uploads a newer build to the
 * stub, then collects the activities the app starts until an install intent appears. Each test
 * gets its own stub server, which is closed after the test.
 */
package hu.dorretro.ridershare.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import hu.dorretro.ridershare.BuildConfig
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.console
import hu.dorretro.ridershare.forgetFileProviderRoots
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.until
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    /**
     * Advances the test clock by 30 s first, the same wait the other tests use to let bottom
     * notices run out, so they do not cover the menu. Then it opens ⋮ and scrolls to the item
     * before tapping it, because items lower in the menu may be off screen.
     */
    private fun menu(item: String) {
        compose.mainClock.advanceTimeBy(30_000)
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    @Test
    fun displayOfflineEstimateAndAManualUpdateCheck() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna") { compose.shows("Térkép") }

        menu("Kijelző optimalizálás")
        // Index 0 is the first switch inside the open dialog. Only switches inside a dialog are
        // counted, so switches on the screen behind it are not.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0].performClick()
        until { repo.display.value.enabled }

        menu("🗺 Offline térképek")
        compose.shows("csempe · kb.")
        // With the routing pack's auto-download off, its download button still fetches it (here over Wi-Fi).
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performClick()
        // Sets the active network to a connected Wi-Fi network, so the manual download goes ahead.
        shadowOf(compose.activity.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The stub serves a 2048-byte pack for the download to fetch.
        server.console("/stub/routing/pack", "x".repeat(2048))
        compose.onAllNodesWithText("Letöltés")[0].performScrollTo().performClick()
        compose.shows("✅ Kész")
        // Back must be pressed on the UI thread. It closes the offline maps screen before the menu
        // is used again.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        // A newer build on the server: the manual check stages it and asks Android to install it.
        forgetFileProviderRoots()
        // The uploaded build's versionCode is one above the running build's, so the check treats
        // it as newer.
        val c = URL("${server.url}/stub/app?versionCode=${BuildConfig.VERSION_CODE + 1}&versionName=next").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(byteArrayOf(0x50, 0x4b, 3, 4)) }
        check(c.responseCode == 200)
        menu("🔄 Frissítés keresése")
        val started = mutableListOf<Intent>()
        // Each call takes the next started activity off the shadow's queue, so all of them are
        // collected until one is an ACTION_VIEW. Other activities may start before it.
        until { shadowOf(compose.activity.application).nextStartedActivity?.let { started += it }; started.any { it.action == Intent.ACTION_VIEW } }
        // The wait stops as soon as an ACTION_VIEW is added, so the last collected intent is that
        // one.
        assertEquals("application/vnd.android.package-archive", started.last().type)
    }

    @Test
    fun aTutorialTopicRunsToItsEnd() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna") { compose.shows("Térkép") }
        menu("❓ Súgó")
        compose.onNodeWithText("Benzinkút, büfé, kapu, sár, veszély.").performScrollTo().performClick()
        // The topic has four "Tovább ›" steps. Each one is awaited before it is tapped, and the
        // closing "Kész ✓" follows.
        repeat(4) { compose.shows("Tovább ›"); compose.onNodeWithText("Tovább ›").performClick() }
        compose.shows("Kész ✓")
        compose.onNodeWithText("Kész ✓").performClick()
        // Finishing the topic records its key in the repository's set of completed guides.
        until { "pois" in repo.guideDone.value }
    }
}
