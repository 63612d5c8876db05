/*
 * Tests tours through the UI and the API. Tours are planned by map taps, imported from a GPX file,
 * liked, given an expiry, changed by another member and approved by their maker, and given fuel
 * stops on a loop. The tap helper sends raw touch events to the osmdroid map and waits past the
 * double-tap window. The tour helper creates a tour through the API, refreshes, and opens the
 * tours tab. Server-side results are polled with until, because the UI saves asynchronously. The
 * fuel test calls insertFuelStops directly with its own state holders and checks where the stops
 * land.
 */
package hu.dorretro.ridershare.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.console
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.member
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.mapView
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.until
import java.io.File
import java.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ToursTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    /** A finger's tap on the map, confirmed as a single tap once the double-tap wait is over. */
    private fun tap(map: MapView, fx: Float, fy: Float) {
        // Down and up are 40 ms apart, at a position given as a fraction of the map's width and
        // height. Idling the main looper 400 ms lets the wait for a double tap pass, so the
        // gesture counts as a single tap.
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width * fx, map.height * fy, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, map.width * fx, map.height * fy, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** A tour of Anna's group made straight through the API, listed in the tours tab. */
    private suspend fun tour(repo: RiderRepository, groupId: Long, name: String): Tour {
        repo.api.createTour(groupId, buildJsonObject {
            put("name", name)
            // The tour has two waypoints on latitude 47.9, at longitudes 19.0 and 19.1.
            putJsonArray("waypoints") { listOf(19.0, 19.1).forEach { lng -> add(buildJsonObject { put("lat", 47.9); put("lng", lng) }) } }
        })
        repo.refreshGroupData()
        compose.shows("Térkép")
        compose.onNodeWithText("Túrák").performClick()
        // The tour is returned from the repository's list after the refresh, so it carries the
        // server's id.
        return repo.tours.value.single { it.name == name }
    }

    @Test
    fun aTourPlannedOnTheMapIsSaved() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna") { compose.shows("Térkép") }
        compose.onNodeWithText("Túrák").performClick()
        compose.onNodeWithText("Új túra tervezése").performClick()
        compose.waitForIdle()
        val map = compose.activity.mapView()
        // Three taps at separate points add three waypoints. The planner then shows its third
        // point.
        listOf(0.3f to 0.3f, 0.5f to 0.6f, 0.7f to 0.4f).forEach { (x, y) -> tap(map, x, y) }
        compose.shows("3. pont")
        compose.onNodeWithText("Túra neve").performTextInput("Bükki kör")
        compose.onNodeWithText("Mentés").performClick()
        // A non-null route means a route was computed for the three points before the tour was
        // saved.
        until { repo.tours.value.any { it.name == "Bükki kör" && it.waypoints.size == 3 && it.route != null } }
        compose.onNodeWithText("← Túrák").performClick()
        compose.shows("🗺 Bükki kör")
    }

    @Test
    fun aGpxFilePickedFromThePhoneBecomesTheSelectedTour() = runBlocking<Unit> {
        compose.activity.repository.ownGroup(server, "Anna") { compose.shows("Térkép") }
        compose.onNodeWithText("Túrák").performClick()
        val gpx = File(compose.activity.cacheDir, "matra.gpx").apply {
            // The GPX file has one named track with two track points.
            writeText("""<gpx><trk><name>Mátra</name><trkseg><trkpt lat="47.87" lon="19.95"/><trkpt lat="47.90" lon="20.01"/></trkseg></trk></gpx>""")
        }
        compose.onNodeWithText("📥 GPX import").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        compose.shows("importálva")
        compose.shows("← Túrák")
        compose.onNodeWithText("Mátra").assertExists()
    }

    @Test
    fun aLikeAndAnExpiryAreKeptByTheServer() = runBlocking {
        val repo = compose.activity.repository
        val matra = tour(repo, repo.ownGroup(server, "Anna") { compose.shows("Térkép") }.id, "Mátra")
        compose.onNodeWithText("🗺 Mátra").performClick()
        compose.shows("👍🏻 0")
        compose.onNodeWithText("👍🏻 0").performScrollTo().performClick()
        until { repo.tours.value.single { it.id == matra.id }.likedByMe }
        compose.onNodeWithText("⏳ Lejárat beállítása").performScrollTo().performClick()
        // Index 1 is the second node with this text, not the button just tapped.
        compose.onAllNodesWithText("Lejárat beállítása")[1].performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the time picker open after the date picker's OK has been pressed.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { repo.tours.value.single { it.id == matra.id }.expiresAt != null }
        // The refresh reloads the tours from the server, so the expiry is shown to be kept there.
        repo.refreshGroupData()
        assertNotNull(repo.tours.value.single { it.id == matra.id }.expiresAt)
    }

    @Test
    fun aMembersChangeGoesToTheMakerWhoAcceptsIt() = runBlocking {
        val repo = compose.activity.repository
        val group = repo.ownGroup(server, "Anna") { compose.shows("Térkép") }
        val bukk = tour(repo, group.id, "Bükki kör")
        val bela = server.member("Béla", group.inviteCode!!)
        // The member sends the same waypoints under a longer name. The server records the edit as
        // a proposal to the maker instead of applying it.
        val asked = bela.updateTour(bukk.id, buildJsonObject {
            put("name", "Bükki kör hosszabb")
            putJsonArray("waypoints") { bukk.waypoints.forEach { w -> add(buildJsonObject { put("lat", w.lat); put("lng", w.lng) }) } }
        })
        // The proposal names the maker as the rider who must decide.
        assertEquals("Anna", asked.proposedTo)
        repo.refreshMessages()
        compose.onNodeWithText("Csapat").performClick()
        compose.mainClock.advanceTimeBy(30_000)
        compose.onNodeWithText("🗺 Megnézem").performScrollTo().performClick()
        compose.shows("Módosítási javaslat")
        // The earlier notices at the bottom run out first.
        compose.mainClock.advanceTimeBy(30_000)
        compose.onNodeWithText("✅ Elfogadom").performClick()
        // On the server: the home loop's group refresh that the clock's 30 s started may land after the answer.
        until { runBlocking { repo.api.tours(group.id) }.any { it.id == bukk.id && it.name == "Bükki kör hosszabb" } }
    }

    @Test
    fun fuelStopsOnALoopGoBetweenTheWaypointsTheyLieBetween() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna")
        // A 40 km range is set, so the 103 km loop needs stops.
        repo.setFuelRange(40)
        val start = Waypoint(47.5, 19.0)
        val loop = listOf(start, Waypoint(47.5, 19.4), Waypoint(47.8, 19.2), start)
        // One station 7 km into the second leg, one 7 km into the third: about 37 and 74 km along a 103 km loop.
        server.console("/stub/fuel", """{"id":"a","name":"Első","lat":47.56,"lng":19.36}""")
        server.console("/stub/fuel", """{"id":"b","name":"Második","lat":47.74,"lng":19.16}""")
        val waypoints = mutableStateOf(loop)
        val hint = mutableStateOf<String?>(null)
        // coroutineScope returns only after all work started inside it has finished, so the
        // asserts see the final state.
        coroutineScope {
            insertFuelStops(mutableStateOf(repo.api.navigationRoute(loop, "bike", null)), mutableStateOf(false), repo, waypoints,
                mutableStateOf(listOf(loop)), mutableIntStateOf(0), mutableStateOf(false), hint, mutableStateOf(null), mutableStateOf(false))
        }
        // Stops at 37 and 74 km leave legs of 37, 37 and 29 km, each within 40. That makes two
        // stops.
        assertEquals("2 tankolás beszúrva", hint.value)
        // The four loop points become six. Each stop goes after the waypoint that starts the leg
        // it lies on: the first after waypoint 1, the second after waypoint 2.
        assertEquals(listOf("", "", "⛽ Első", "", "⛽ Második", ""), waypoints.value.map { it.name })
        // The loop still ends at its start after the stops are inserted.
        assertEquals(start, waypoints.value.last())
    }
}
