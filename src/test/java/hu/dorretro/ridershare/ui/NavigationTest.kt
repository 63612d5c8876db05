/*
 * Runs navigation from the UI. With fine location granted and Béla sharing a position, Anna starts
 * navigation to him from the Team tab with the fastest profile. The screen must show what
 * Maneuvers.text gives for the navigator's next step. A direct message from Béla appears as a card
 * and is spoken. A fix further along must change the step or cut the remaining distance by over
 * 500 m. Then a quick danger place is saved at the current fix, and the stop button returns home
 * with navigation inactive.
 */
package hu.dorretro.ridershare.ui

import android.Manifest
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.member
import hu.dorretro.ridershare.nav.Maneuvers
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.until
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    @Test
    fun aRideToARiderItsManeuverAMessageReadAloudAQuickPlaceAndStopping() = runBlocking {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val repo = compose.activity.repository
        val navigator = compose.activity.navigator
        val group = repo.ownGroup(server, "Anna") { compose.shows("Térkép") }
        val bela = server.member("Béla", group.inviteCode!!)
        // About 2 km north and 1 km east of the fix Anna gets below.
        bela.sendLocation(47.5180, 19.0133, null, null, true, null)
        repo.myFix.value = Fix(47.5, 19.0, null, null, 5.0)
        repo.refreshGroupData()
        repo.refreshLocations()

        // To Béla from the team tab: the navigation screen with the first maneuver.
        compose.onNodeWithText("Csapat").performClick()
        compose.onNodeWithText("Navigáció hozzá").performScrollTo().performClick()
        compose.onNodeWithText("⚡ Leggyorsabb").performClick()
        until { navigator.state.value.nextStep != null }
        // The expected text comes from Maneuvers.text, so it follows whatever step the navigator
        // chose.
        compose.shows(Maneuvers.text(navigator.state.value.nextStep!!))
        compose.shows("Vége")

        // Béla's message shows as a card and is read aloud.
        bela.sendDirectMessage(repo.user.value!!.id, "Itt várlak a kútnál")
        compose.shows("Itt várlak a kútnál")
        until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow speaks nothing until onInit is reported as SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The spoken text carries the sender's name and a colon before the message.
        until { tts.spokenTextList.any { "Béla: Itt várlak a kútnál" in it } }

        // A fix further on brings the maneuver nearer.
        val before = navigator.state.value
        // About 1.0 km north and 0.5 km east of the start.
        repo.myFix.value = Fix(47.509, 19.0066, null, null, 5.0)
        // Either change is accepted, since the step list depends on the planned route.
        until { navigator.state.value.let { it.nextStep != before.nextStep || it.remainingDistance < before.remainingDistance - 500 } }
        // The screen must show the remaining distance in formatDistance's wording.
        compose.shows(formatDistance(navigator.state.value.remainingDistance)!!)

        // A quick place where I am.
        compose.onNodeWithText("Veszély").performClick()
        // The quick place takes the current fix, so its latitude is 47.509.
        until { repo.pois.value.any { it.category == "danger" && it.lat == 47.509 } }

        // Stopping leads home.
        compose.onNodeWithText("Vége").performClick()
        compose.shows("Térkép")
        assertFalse(navigator.state.value.active)
        // The quick danger place is the only place in the group.
        assertEquals(1, repo.pois.value.size)
    }
}
