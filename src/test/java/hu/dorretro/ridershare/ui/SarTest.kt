package hu.dorretro.ridershare.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import hu.dorretro.ridershare.console
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.sarOperation
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.signUp
import hu.dorretro.ridershare.until
import hu.dorretro.ridershare.waitFor
import hu.dorretro.ridershare.walkie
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
class SarTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    @Test
    fun inviteTasksAndTheDispatchersShareRequest() = runBlocking {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val repo = compose.activity.repository
        until { repo.ready.value }
        repo.signUp(server, "Anna")
        val (dispatcher, op) = server.sarOperation()
        val me = repo.user.value!!.id
        compose.shows("🔒 Privát zónák")
        compose.onNodeWithText("Nem kell").performClick()

        // The dispatcher's invitation, taken with a phone number.
        server.console("/stub/sar/operations/$op/invite", """{"userId":$me}""")
        repo.refreshSarMe()
        compose.shows("🚑 Felkérés keresőnek")
        compose.onNodeWithText("📞 Telefonszámod (ezen ér el az irányító)").performTextInput("+36 30 555 1234")
        compose.onNodeWithText("Elfogadom").performClick()
        until { repo.sarMe.value?.operations?.single()?.status == "active" }
        assertEquals("+36 30 555 1234", server.accounts.getValue(me).phone)
        repo.selectGroup(op)
        compose.shows("🚑 Mentés")

        // A task: the new-task popup opens it, it is taken, then closed with a note from the list.
        server.console("/stub/sar/operations/$op/tasks", """{"assigneeId":$me,"title":"Patakmeder","points":[{"lat":47.9,"lng":20.3}]}""")
        repo.refreshMySarTasks()
        compose.shows("📋 Új feladatot kaptál")
        compose.onNodeWithText("Megnyitás").performClick()
        compose.onNodeWithText("Elfogadom").performClick()
        until { runBlocking { dispatcher.sarTasks(op) }.single().status == "accepted" }
        compose.onNodeWithText("📋 Feladatok (1)").performClick()
        compose.shows("Patakmeder · folyamatban")
        compose.onNodeWithText("Patakmeder · folyamatban").performClick()
        compose.onNodeWithText("Kész").performClick()
        compose.onNodeWithText("Eredmény (nem kötelező)").performTextInput("Átnézve, senki")
        compose.onNodeWithText("Kész").performClick()
        until { runBlocking { dispatcher.sarTasks(op) }.single().resultNote == "Átnézve, senki" }

        // The dispatcher turns my position sharing on.
        assertEquals(false, repo.sharing.value)
        server.console("/stub/sar/operations/$op/share", """{"userId":$me,"on":true}""")
        repo.refreshSarMe()
        until { repo.sharing.value }

        // Push-to-talk in the rescuer's walkie: held, it talks on the operation's channel; let go, it stops.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        repo.refresh()
        val walkie = compose.activity.walkie
        compose.waitFor("the walkie connected") { walkie.state.value.connected }
        compose.onNodeWithText("🎙").performTouchInput { down(center) }
        until { walkie.state.value.talkingTo != null }
        compose.onNodeWithText("🎙").performTouchInput { up() }
        until { walkie.state.value.talkingTo == null }
    }
}
