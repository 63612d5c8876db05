/*
 * Walks the startup path as a user would: the sign-up form and a wrong, then the right,
 * confirmation code. Next come the nickname gate and the home screen, then a terms gate raised by
 * changing the account on the server. A place link delivered as a new intent follows, then
 * activity recreation and sign-out. Fields are reached by their visible text, with performScrollTo
 * so controls below the screen edge can be used. Server state is read and changed directly between
 * UI steps.
 */
package hu.dorretro.ridershare.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.until
import hu.dorretro.ridershare.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer

/** The app as Android starts it: RiderShareApp from the manifest, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    @Test
    fun signUpThroughTheGatesToTheHomeScreenAndOut() {
        compose.shows("Belépés")
        compose.onNodeWithText("Nincs még fiókod? Regisztrálj").performScrollTo().performClick()
        // Replacement, not input, so any text already in the field is overwritten with the local
        // server's url.
        compose.onNodeWithText("Szerver").performScrollTo().performTextReplacement(server.url)
        compose.onNodeWithText("E-mail").performScrollTo().performTextInput("anna@example.org")
        compose.onNodeWithText("Név").performScrollTo().performTextInput("Kovács Anna")
        compose.onNodeWithText("Jelszó").performScrollTo().performTextInput("titok123")
        compose.onNodeWithText("Regisztrálok").performScrollTo().performClick()
        compose.shows("Megerősítés")
        // This code is rejected, and the error text must show before the real code is tried.
        compose.onNodeWithText("Kód").performScrollTo().performTextInput("000000")
        compose.onNodeWithText("Megerősítés").performScrollTo().performClick()
        compose.shows("Hibás kód")
        // The only account on the server supplies the code it expects.
        compose.onNodeWithText("Kód").performScrollTo().performTextReplacement(server.accounts.values.single().code!!)
        compose.onNodeWithText("Megerősítés").performScrollTo().performClick()

        // No nickname yet: the gate asks for one before the home screen.
        compose.shows("Becenév (mindenki látja)")
        compose.onNodeWithText("Becenév (mindenki látja)").performTextInput("Kavicsvadász")
        compose.onNodeWithText("Mentés").performClick()
        compose.shows("Térkép")
        // The home screen shows under the gate at once; its answer is waited for, or it could land after the refresh below.
        val repo = compose.activity.repository
        until { repo.user.value?.nicknameSet == true }

        // A newer privacy statement on the server: the terms gate, until accepted.
        synchronized(server) { server.accounts.values.single().termsVersion = "2023-01" }
        // A refresh makes the client see the changed terms version, which brings up the gate.
        runBlocking { repo.refresh() }
        compose.shows("Elfogadom")
        compose.onNodeWithText("Elfogadom").performClick()
        compose.waitFor("the terms closed") { compose.onAllNodesWithText("Elfogadom").fetchSemanticsNodes().isEmpty() }

        // A place link opens the shared place.
        val token = runBlocking {
            val group = repo.api.createGroup("Bükk")
            // The last path segment of the shared url is used as the token.
            repo.api.sharePoi(repo.api.createPoi(group.id, "Forrás", 48.05, 20.5).id).url.substringAfterLast('/')
        }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://placelinks.example/h/$token?n=Itatóhely"))
        compose.runOnUiThread {
            // onNewIntent is protected on Activity, so it is called by reflection on the UI
            // thread, as a view intent arriving at the running activity would be.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, link)
        }
        // The place opens over the home screen.
        compose.shows("📍 Itatóhely")

        // A returning user goes straight past the login; signing out brings it back.
        compose.activityRule.scenario.recreate()
        compose.shows("Térkép")
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText("Kijelentkezés").performScrollTo().performClick()
        compose.shows("Belépés")
    }
}
