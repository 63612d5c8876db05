/*
 * Drives MainActivity through the Compose test rule against a local server. A group with one place
 * and a second member's position is set up through the API. The map's osmdroid markers are checked
 * by their titles. The test then visits the Places and Team tabs, picks the satellite base map,
 * which lands in repository state, and opens the diagnostics screen from the ⋮ menu.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import hu.dorretro.ridershare.applySnapshotWrites
import org.osmdroid.views.overlay.Marker
import androidx.compose.ui.test.performClick
import hu.dorretro.ridershare.mapView
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.until
import hu.dorretro.ridershare.waitFor
import hu.dorretro.ridershare.member
import hu.dorretro.ridershare.ownGroup
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Runs in init, before the rule creates the activity.
     */
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()


    /**
     * Titles of the map's Marker overlays only; other overlay kinds are skipped.
     */
    private fun markers(): List<String> {
        return compose.activity.mapView().overlays.filterIsInstance<Marker>().map { it.title }
    }

    @Test
    fun theMapShowsRidersAndPlacesTheTabsTheirListsAndALayerPersists() = runBlocking {
        val repo = compose.activity.repository
        // The trailing block is handed to ownGroup; here it waits until the map tab text shows.
        val group = repo.ownGroup(server, "Anna") { compose.shows("Térkép") }
        repo.api.createPoi(group.id, "Forrás", 48.05, 20.5)
        server.member("Béla", group.inviteCode!!).sendLocation(48.1, 20.6, null, null, true, null)
        // Both refreshes are called directly, so the repository holds the new place and position
        // before the markers are awaited.
        repo.refreshGroupData()
        repo.refreshLocations()
        compose.waitFor("the riders' and places' markers") { markers().containsAll(listOf("Béla", "Forrás")) }

        compose.onNodeWithText("Helyek").performClick()
        compose.shows("📌 Forrás")
        compose.onNodeWithText("Csapat").performClick()
        compose.shows("Üzenet neki")
        // onAllNodesWithText is used because the text may appear on more than one node; at least
        // one must exist.
        assertTrue(compose.onAllNodesWithText("Bükk").fetchSemanticsNodes().isNotEmpty())

        // A base map chosen from the layers button is stored.
        compose.onNodeWithText("Térkép").performClick()
        compose.onNodeWithContentDescription("Térképrétegek").performClick()
        compose.onNodeWithText("🛰 Műholdkép").performClick()
        // The choice is checked in repo.satellite, the state that keeps it.
        until { repo.satellite.value }

        // The ⋮ menu opens the map's diagnostics.
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText("🩺 Térkép-hibakeresés").performClick()
        compose.shows("Térkép-hibakeresés")
    }
}
