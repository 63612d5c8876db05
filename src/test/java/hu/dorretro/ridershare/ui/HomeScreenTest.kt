package hu.dorretro.ridershare.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hu.dorretro.ridershare.repository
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
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    private fun shows(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theTabsShowTheGroupsPlacesAndMembers() = runBlocking {
        val repo = compose.activity.repository
        val group = repo.ownGroup(server, "Anna")
        repo.api.createPoi(group.id, "Forrás", 48.05, 20.5)
        server.member("Béla", group.inviteCode!!)
        repo.refreshGroupData()
        shows("Térkép")

        compose.onNodeWithText("Helyek").performClick()
        shows("📌 Forrás")
        compose.onNodeWithText("Csapat").performClick()
        shows("👤 Béla")
        assertTrue(compose.onAllNodesWithText("Bükk").fetchSemanticsNodes().isNotEmpty())
    }
}
