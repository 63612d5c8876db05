/*
 * Tests group and profile features through the real UI. Covered here are direct messages, join
 * requests, joining by code, profile countries and vehicle, a language switch, joining and
 * renaming rides, turning a ride into a tour, the group directory, and the ideas box. The anna
 * helper signs the main rider up with a group of her own and waits for the home screen. The other
 * riders are API clients that server.member creates from an invite code, and they act on the
 * server side. Results are read back through those clients or through the main rider's API, so
 * each test checks what the server kept, not only what the screen shows.
 */
package hu.dorretro.ridershare.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import hu.dorretro.ridershare.I18n
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.console
import hu.dorretro.ridershare.data.Group
import hu.dorretro.ridershare.data.RecordedRide
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.member
import hu.dorretro.ridershare.openLoading
import hu.dorretro.ridershare.openMenu
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.until
import hu.dorretro.ridershare.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    /** The language is the process's own: later tests start in Hungarian again. */
    @After
    fun stop() {
        // The language is reset before the server closes, because setLang is given the server's
        // URL.
        runBlocking { I18n.setLang(compose.activity, "hu", server.url) }
        server.close()
    }

    /** Anna, signed up with a group of her own, on the home screen. */
    private suspend fun anna(): Pair<RiderRepository, Group> {
        val repo = compose.activity.repository
        return repo to repo.ownGroup(server, "Anna") { compose.shows("Térkép") }
    }

    /** The own profile, opened from the ⋮ menu, once loaded: its edit button moves the others when it comes. */
    private fun profile() {
        compose.onNodeWithText("⋮").performClick()
        compose.openLoading(server) { compose.onNodeWithText("👤 Profilom").performScrollTo().performClick() }
        compose.shows("✏️ Szerkesztés")
    }

    @Test
    fun aDirectMessageReachesItsRider() = runBlocking {
        val (repo, group) = anna()
        // A second rider joins through the group's invite code. The explicit refresh lists him
        // without waiting for the next periodic update.
        val bela = server.member("Béla", group.inviteCode!!)
        repo.refreshGroupData()
        compose.onNodeWithText("Csapat").performClick()
        compose.shows("Üzenet neki")
        compose.onNodeWithText("Üzenet neki").performScrollTo().performClick()
        compose.onNodeWithText("Üzenet neki: Béla").performTextInput("Holnap 8-kor?")
        compose.onNodeWithContentDescription("Küldés").performClick()
        val belaId = bela.me().id
        // The message is checked in the recipient's own inbox, read from position 0, and must be
        // addressed to his id.
        until { runBlocking { bela.inbox(0) }.any { it.text == "Holnap 8-kor?" && it.toUserId == belaId } }
    }

    @Test
    fun aJoinRequestIsTakenInFromItsMessage() = runBlocking {
        val (repo, group) = anna()
        // The third rider is a member only of a group the second rider made. Her request to the
        // first group therefore comes from an outsider.
        val cili = server.member("Cili", server.member("Béla", group.inviteCode!!).createGroup("Mátra").inviteCode!!)
        cili.requestJoin(group.id, "Szia, jöhetek?")
        repo.refreshMessages()
        compose.onNodeWithText("Csapat").performClick()
        // The message's own notice at the bottom runs out first.
        compose.mainClock.advanceTimeBy(30_000)
        compose.onNodeWithText("✅ Felveszem").performScrollTo().performClick()
        // Acceptance shows when the group appears among the requester's own groups.
        until { runBlocking { cili.groups() }.any { it.id == group.id } }
    }

    @Test
    fun aGroupIsJoinedWithItsCode() = runBlocking {
        val (repo, group) = anna()
        // This group is not the main rider's own, so only its invite code can bring her in.
        val matra = server.member("Béla", group.inviteCode!!).createGroup("Mátra")
        compose.openMenu()
        compose.onNodeWithText("Csatlakozás kóddal").performClick()
        compose.onNodeWithText("Meghívókód").performTextInput(matra.inviteCode!!)
        compose.onNodeWithText("Csatlakozás").performClick()
        until { repo.groups.value.any { it.id == matra.id } }
    }

    @Test
    fun theProfileKeepsCountriesAndAVehicle() = runBlocking {
        val (repo, _) = anna()
        profile()
        compose.onNodeWithText("Románia").performScrollTo().performClick()
        // Tapping a country saves it right away as a list of codes, here just "RO".
        until { repo.user.value?.countries == listOf("RO") }
        compose.onNodeWithText("✏️ Szerkesztés").performScrollTo().performClick()
        compose.onNodeWithText("Jármű").performTextReplacement("KTM 690 Enduro")
        compose.onNodeWithText("Mentés").performClick()
        // The vehicle is read back from the server's profile, so a value that only changed on the
        // screen would not pass.
        until { runBlocking { repo.api.profile(repo.user.value!!.id) }.vehicle == "KTM 690 Enduro" }
    }

    @Test
    fun englishTakesOverTheTexts() = runBlocking {
        val (repo, _) = anna()
        profile()
        compose.onNodeWithText("English").performScrollTo().performClick()
        until { repo.user.value?.lang == "en" }
        compose.onNodeWithText("Bezárás").performClick()
        compose.onNodeWithText("Csapat").performClick()
        // After the switch, a label on the team tab appears in English.
        compose.shows("Share position")
    }

    @Test
    fun twoRidesAreJoinedRenamedAndMadeIntoATour() = runBlocking {
        val (repo, _) = anna()
        // Each point is latitude, longitude and time in ms. The first ride lasts 10 minutes. The
        // second starts 15 minutes after t0, at the point where the first one ended, and lasts
        // another 10 minutes.
        val t0 = System.currentTimeMillis().toDouble()
        repo.api.uploadRide(RecordedRide("r1", listOf(listOf(47.9, 20.4, t0), listOf(47.95, 20.5, t0 + 600_000)), final = true))
        repo.api.uploadRide(RecordedRide("r2", listOf(listOf(47.95, 20.5, t0 + 900_000), listOf(48.0, 20.6, t0 + 1_500_000)), final = true))
        profile()
        compose.openLoading(server) { compose.onNodeWithText("🛣 Járt utaim").performScrollTo().performClick() }
        compose.shows("✏️ Átnevezés")
        // Selects both rides. The join button then shows the count, 2.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).apply { get(0).performClick(); get(1).performClick() }
        compose.onNodeWithText("🔗 Összefűzés (2)").performClick()
        compose.onNodeWithText("Összefűzés").performClick()
        until { runBlocking { repo.api.rides() }.size == 1 }
        // Exactly one rename button means the list has redrawn with the single joined ride.
        compose.waitFor("one rename button") { compose.onAllNodesWithText("✏️ Átnevezés").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("✏️ Átnevezés").performClick()
        compose.onNodeWithText("Név").performTextReplacement("Bükki hajnal")
        compose.onNodeWithText("Mentés").performClick()
        until { runBlocking { repo.api.rides() }.single().name == "Bükki hajnal" }
        compose.shows("Bükki hajnal ·")
        compose.onNodeWithText("🗺 Túra belőle").performClick()
        compose.onNodeWithText("Mentés").performClick()
        // The tour made from the ride takes the ride's new name, and it is the group's only tour.
        until { repo.tours.value.any { it.name == "Bükki hajnal" } }
        assertEquals(1, repo.tours.value.size)
    }

    @Test
    fun theDirectoryOpensMyGroupTakesMeBackIntoOneILeftAndAsksForOthers() = runBlocking {
        val (repo, group) = anna()
        // This group is made and then left, so the directory offers a way back into it.
        val left = repo.api.createGroup("Zemplén")
        repo.api.leaveGroup(left.id)
        val bela = server.member("Béla", group.inviteCode!!)
        bela.createGroup("Mátra")
        // A request to the second rider's other group is still open. That group is listed as
        // requested, while his first group can only be asked for.
        repo.api.requestJoin(bela.createGroup("Bükkalja").id, "Szia")
        compose.openMenu()
        compose.openLoading(server) { compose.onNodeWithText("Csapatok").performClick() }
        compose.shows("Kérés elküldve")
        listOf("Megnyitás", "↩ Belépés", "🙋 Kérem").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("↩ Belépés").performClick()
        compose.shows("Visszaléptél: Zemplén")
        // Rejoining also selects the group that was rejoined.
        until { repo.selectedGroup.value?.id == left.id }
    }

    @Test
    fun aGroupThatTookMeInSinceStartIsInTheMenu() = runBlocking {
        val (repo, group) = anna()
        val bela = server.member("Béla", group.inviteCode!!)
        // The request is accepted after sign-up, and no refresh is called, yet the group must show
        // in the menu.
        bela.decideJoin(repo.api.requestJoin(bela.createGroup("Mátra").id, "Szia").id, true)
        compose.onNodeWithText("⋮").performClick()
        compose.shows("Mátra")
    }

    @Test
    fun ideasBoxTakesAnIdeaWithAPictureAndAnswersAReply() = runBlocking {
        val (repo, _) = anna()
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText("💡 Ötletláda").performClick()
        compose.onNodeWithText("Cím").performTextInput("Sötét téma")
        compose.onNodeWithText("Leírás").performTextInput("Éjjel vakít a térkép.")
        compose.onNodeWithText("📷 Kép").performClick()
        // A 40×30 PNG in the cache dir stands in as the picked file. The picker's result is
        // delivered through the activity's shadow.
        val picture = File(compose.activity.cacheDir, "idea.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.shows("1 kép")
        compose.onNodeWithText("Küldés").performClick()
        // The box closes once its idea is sent; its thanks comes as a notice, after any notice before it.
        compose.waitFor("the box closed") { compose.onAllNodesWithText("Ötletláda").fetchSemanticsNodes().isEmpty() }
        // The idea reached the server with its single image.
        until { runBlocking { repo.api.ideas() }.singleOrNull()?.imageUrls?.size == 1 }

        // The answer comes back in the box, and the rider replies to it.
        val idea = repo.api.ideas().single()
        server.console("/stub/ideas/${idea.id}/replies", """{"text":"Köszi, jön!"}""")
        // The reply pushed from the console counts as one unread answer.
        assertEquals(1, repo.api.ideasUnread().count)
        compose.onNodeWithText("⋮").performClick()
        compose.openLoading(server) { compose.onNodeWithText("💡 Ötletláda").performClick() }
        compose.shows("RiderShare: Köszi, jön!")
        compose.onNodeWithText("Válasz").performTextInput("Szuper")
        compose.onNodeWithText("Válasz küldése").performScrollTo().performClick()
        until { runBlocking { repo.api.ideas() }.single().replies.map { it.text } == listOf("Köszi, jön!", "Szuper") }
        // Opening the box and replying brings the unread count back to 0.
        assertEquals(0, repo.api.ideasUnread().count)
    }
}
