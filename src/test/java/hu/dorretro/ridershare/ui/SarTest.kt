/*
 * Runs one search-and-rescue operation from start to end against a stub server. The server's
 * console endpoints act as the dispatcher: they invite, push tasks, turn on sharing, form teams
 * and trigger a replan. Each step is checked on both sides, in the repository's state and in the
 * dispatcher's own view of the operation. The order matters: the invitation is pulled with an
 * explicit refresh, and the pushed steps are sent only after the walkie has connected, because the
 * pushes come through the walkie. JUnit builds a new instance for each test, so every test gets
 * its own server, which is closed after the test.
 */
package hu.dorretro.ridershare.ui

import android.Manifest
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.console
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.sarOperation
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.signUp
import hu.dorretro.ridershare.tapMarker
import hu.dorretro.ridershare.until
import hu.dorretro.ridershare.waitFor
import hu.dorretro.ridershare.walkie
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SarTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    @Test
    fun inviteTasksAndTheServersPushes() = runBlocking {
        // Location is granted through the Robolectric shadow before anything starts, so the whole
        // flow runs with location available.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val repo = compose.activity.repository
        repo.signUp(server, "Anna")
        // Gives the dispatcher's API client together with the operation id. The id is used both as
        // a console path segment and, later, as the group to select.
        val (dispatcher, op) = server.sarOperation()
        // The rider's id goes into the console bodies, so each push is aimed at this rider.
        val me = repo.user.value!!.id
        compose.shows("🔒 Privát zónák")
        // Dismisses the private-zones screen, so it does not cover the next steps.
        compose.onNodeWithText("Nem kell").performClick()

        // The dispatcher's invitation, taken with a phone number.
        server.console("/stub/sar/operations/$op/invite", """{"userId":$me}""")
        // The walkie is not connected yet, so nothing is pushed at this point. The invitation is
        // fetched by an explicit refresh.
        repo.refreshSarMe()
        compose.shows("🚑 Felkérés keresőnek")
        compose.onNodeWithText("📞 Telefonszámod (ezen ér el az irányító)").performTextInput("+36 30 555 1234")
        compose.onNodeWithText("Elfogadom").performClick()
        until { repo.sarMe.value?.operations?.single()?.status == "active" }
        // Accepting the invitation also stores the typed phone number on the rider's account on
        // the server.
        assertEquals("+36 30 555 1234", server.accounts.getValue(me).phone)
        repo.selectGroup(op)
        compose.shows("🚑 Mentés")

        // The rescuer's walkie connects: the server's pushes come through it.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The refresh comes after the audio permission is granted. The next line then waits until
        // the walkie reports that it is connected.
        repo.refresh()
        val walkie = compose.activity.walkie
        compose.waitFor("the walkie connected") { walkie.state.value.connected }

        // A task pushed from the console: the phone vibrates a task's pattern and the new-task popup opens it.
        server.console("/stub/sar/operations/$op/tasks", """{"assigneeId":$me,"title":"Patakmeder","points":[{"lat":47.9,"lng":20.3}]}""")
        compose.shows("📋 Új feladatot kaptál")
        val vibrator = compose.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The popup comes with the rider's own tasks; the phone vibrates after the operation's tasks load too.
        until { shadowOf(vibrator).pattern != null }
        // Android reads a vibration pattern as alternating off and on times in milliseconds. Here
        // that means no initial wait, then pulses of 400, 400 and 600 ms with 200 ms gaps between
        // them.
        assertArrayEquals(longArrayOf(0, 400, 200, 400, 200, 600), shadowOf(vibrator).pattern)
        compose.onNodeWithText("Megnyitás").performClick()
        compose.onNodeWithText("Elfogadom").performClick()
        // The dispatcher's view is checked, not the local one. The nested runBlocking lets the
        // suspend call run inside the polled condition.
        until { runBlocking { dispatcher.sarTasks(op) }.single().status == "accepted" }
        // The task on the map opens its actions: closed with a note; the list shows it done.
        compose.tapMarker("the task on the map") { it.title == "Patakmeder" }
        // The first tap on this text opens the completion form from the marker's actions. The
        // second tap, after the note is typed, submits the form.
        compose.onNodeWithText("Kész").performClick()
        compose.onNodeWithText("Eredmény (nem kötelező)").performTextInput("Átnézve, senki")
        compose.onNodeWithText("Kész").performClick()
        until { runBlocking { dispatcher.sarTasks(op) }.single().resultNote == "Átnézve, senki" }
        // Once the only task is done, the counter reads 0, yet the list it opens still shows the
        // task marked done.
        compose.onNodeWithText("📋 Feladatok (0)").performClick()
        compose.shows("Patakmeder · kész")
        compose.onNodeWithText("Bezárás").performClick()

        // The dispatcher turns my position sharing on, and puts me in a team.
        assertEquals(false, repo.sharing.value)
        server.console("/stub/sar/operations/$op/share", """{"userId":$me,"on":true}""")
        until { repo.sharing.value }
        server.console("/stub/sar/operations/$op/teams", """{"name":"Alfa","memberIds":[$me]}""")
        compose.shows("beosztott a csoportba: Alfa")
        until { repo.sarMe.value?.operations?.single()?.team?.name == "Alfa" }

        // A road block across a tour of the operation: the server plans it again and says so.
        val line = buildJsonArray { listOf(20.3, 20.4).forEach { lng -> add(buildJsonObject { put("lat", 47.9); put("lng", lng) }) } }
        repo.api.createTour(op, buildJsonObject { put("name", "Gerinc"); put("waypoints", line) })
        repo.api.createRoadBlock(listOf(listOf(47.9, 20.35), listOf(47.9, 20.351)), "closed", "", null)
        assertEquals(3, repo.api.tours(op).single().waypoints.size)
        compose.shows("„Gerinc” túrát újraterveztük")

        // Push-to-talk in the rescuer's walkie: held, it talks on the operation's channel; let go, it stops.
        compose.onNodeWithText("🎙").performTouchInput { down(center) }
        until { walkie.state.value.talkingTo != null }
        compose.onNodeWithText("🎙").performTouchInput { up() }
        until { walkie.state.value.talkingTo == null }
    }
}
