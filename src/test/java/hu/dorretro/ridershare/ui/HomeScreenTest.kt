package hu.dorretro.ridershare.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hu.dorretro.ridershare.data.ApiClient
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.signUp
import hu.dorretro.ridershare.until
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
        until { repo.ready.value }
        repo.signUp(server, "Anna")
        val group = repo.api.createGroup("Bükk")
        repo.api.createPoi(group.id, "Forrás", 48.05, 20.5)
        val b = ApiClient({ server.url }, { null })
        b.register("Béla", "bela@example.org", "titok123")
        val token = b.verify("bela@example.org", server.accounts.values.first { it.email == "bela@example.org" }.code!!).token
        ApiClient({ server.url }, { token }).apply { joinGroup(group.inviteCode!!); sendLocation(48.1, 20.6, null, null, true, null) }
        repo.forceReloadGroups()
        repo.selectGroup(group.id)
        repo.refreshLocations()
        shows("Térkép")

        compose.onNodeWithText("Helyek").performClick()
        shows("📌 Forrás")
        compose.onNodeWithText("Csapat").performClick()
        shows("👤 Béla")
        assertTrue(compose.onAllNodesWithText("Bükk").fetchSemanticsNodes().isNotEmpty())
    }
}
