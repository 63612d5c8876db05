/*
 * Exercises app.navigator together with app.repository. start plans a route to the waypoints from
 * the current fix, and state carries the route, next step and distances. Fixes pushed into
 * repo.myFix advance the guidance. Speech goes through Robolectric's TextToSpeech shadow, whose
 * init is triggered by hand. With the server closed, start still succeeds and the route is flagged
 * offline, while a tour started by id must give the same route as when online.
 */
package hu.dorretro.ridershare.nav

import android.Manifest
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.RiderShareApp
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.signUp
import hu.dorretro.ridershare.until
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class NavigatorTest {
    private val app: RiderShareApp = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    @Test
    fun guidesAlongTheRouteSpeaksAndFallsBackOffline() = runBlocking {
        val repo = app.repository
        val navigator = app.navigator
        repo.signUp(server, "Anna")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // start plans from the current position, so a fix is set before it.
        repo.myFix.value = Fix(47.5000, 19.0000, null, null, 5.0)

        // To a point 2 km north by way of one 1 km east: depart, a left turn, arrive.
        val turn = Waypoint(47.5000, 19.0133)
        // A null result means start accepted the request; the route arrives later in state.
        assertNull(navigator.start(listOf(turn, Waypoint(47.5180, 19.0133)), "Kilátó", "car"))
        until { navigator.state.value.route != null }
        val s = navigator.state.value
        assertTrue(s.active)
        assertFalse(s.route!!.offline)
        assertEquals("turn", s.nextStep!!.type)
        // The turn is about 1000 m away, and 50 m either way is accepted.
        assertEquals(1000.0, s.distanceToStep, 50.0)

        // Near the turn it is announced; past it the next maneuver is the arrival.
        repo.myFix.value = Fix(47.5000, 19.0080, null, 90.0, 5.0)
        until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow never calls onInit on its own; until SUCCESS is reported, nothing is spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        until { tts.spokenTextList.isNotEmpty() }
        // On the turn's longitude and 0.005° north (about 560 m), heading 0: the turn is behind,
        // and arrival is next.
        repo.myFix.value = Fix(47.5050, 19.0133, null, 0.0, 5.0)
        until { navigator.state.value.nextStep?.type == "arrive" }
        navigator.stop()
        assertFalse(navigator.state.value.active)

        // Without the server the route is planned on the phone.
        server.close()
        assertNull(navigator.start(listOf(Waypoint(47.52, 19.02)), "Forrás", "car"))
        until { navigator.state.value.route != null }
        assertTrue(navigator.state.value.route!!.offline)
        navigator.stop()
    }

    @Test
    fun aTourPlannedOnlineIsNavigatedOnItsSavedRouteWithoutTheServer() = runBlocking {
        val repo = app.repository
        val navigator = app.navigator
        val group = repo.ownGroup(server, "Anna")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        repo.myFix.value = Fix(47.5000, 19.0000, null, null, 5.0)
        repo.api.createTour(group.id, buildJsonObject {
            put("name", "Kilátó")
            putJsonArray("waypoints") { add(buildJsonObject { put("lat", 47.5); put("lng", 19.05) }); add(buildJsonObject { put("lat", 47.52); put("lng", 19.05) }) }
        })
        repo.refreshGroupData()
        val tour = repo.tours.value.single()
        // Starts by tour id, waits for the route, and stops navigation before returning, so each
        // call starts fresh.
        fun route(): Route {
            assertNull(navigator.start(tour.waypoints, tour.name, "car", tour.id))
            until { navigator.state.value.route != null }
            return navigator.state.value.route!!.also { navigator.stop() }
        }
        val online = route()
        server.close()
        // The route planned with the server closed must equal the online one as a whole value.
        assertEquals(online, route())
    }
}
