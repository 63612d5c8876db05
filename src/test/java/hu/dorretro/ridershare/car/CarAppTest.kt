/*
 * Drives the car app end to end against a stub server. A group is created for Anna, a second
 * member Béla shares a position and posts a message, and the repository pulls both before any car
 * screen is built. The first test walks the screens a host would show: from a notification intent,
 * through the riders list and the route style list, into navigation, then answers a message and
 * checks that the server got the reply. The second test hands the session a host surface and waits
 * for the rider's marker on the map drawn there.
 */
package hu.dorretro.ridershare.car

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.ViewGroup
import androidx.car.app.SurfaceContainer
import androidx.car.app.testing.TestAppManager
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.shadows.ShadowDialog
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.navigation.model.PlaceListNavigationTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.RiderShareApp
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.location.MessageNotifier
import hu.dorretro.ridershare.member
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.until
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class CarAppTest {
    private val app: RiderShareApp = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so every test gets its own started server, which
     * stop closes afterwards.
     */
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    /**
     * All its methods keep their defaults; sendClick needs a callback, but these tests never look
     * at the result.
     */
    private val done = object : OnDoneCallback {}

    @Test
    fun ridersRouteStyleNavigationAndAMessageAnsweredFromTheCar() = runBlocking {
        val repo = app.repository
        val group = repo.ownGroup(server, "Anna")
        // Béla shares his position and writes to the group.
        val belaApi = server.member("Béla", group.inviteCode!!)
        belaApi.sendLocation(47.6, 19.1, null, null, true, null)
        belaApi.sendGroupMessage(group.id, "Hol vagy?")
        repo.refreshLocations()
        repo.refreshMessages()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission and the car's own fix are both set before any screen exists, so the
        // screens are built with them in place.
        repo.myFix.value = Fix(47.5, 19.0, null, null, 5.0)

        // A notification's OPEN_MESSAGES intent opens the messages over the home screen.
        val ctx = TestCarContext.createCarContext(app).apply { updateHandshakeInfo(HandshakeInfo("test", 1)) }
        // Only CREATED is reached: the checks below need just what the session pushed while
        // handling the intent, the home screen first and the messages on top of it.
        SessionController(RiderSession(), ctx, Intent(MessageNotifier.ACTION_OPEN_MESSAGES)).moveToState(Lifecycle.State.CREATED)
        val screens = ctx.getCarService(TestScreenManager::class.java)
        assertTrue(screens.screensPushed.first() is HomeCarScreen)
        assertTrue(screens.screensPushed.last() is MessagesCarScreen)

        // Riders (no car position yet: the row has no distance) → Béla → route style → navigation.
        val car = TestCarContext.createCarContext(app).apply { updateHandshakeInfo(HandshakeInfo("test", 1)) }
        val riders = ScreenController(RidersCarScreen(car)).moveToState(Lifecycle.State.RESUMED)
        // Béla is the only other rider, so the list must hold exactly one row; single() fails
        // otherwise.
        val row = (riders.templatesReturned.last() as PlaceListNavigationTemplate).itemList!!.items.single() as Row
        assertEquals("Béla", row.title.toString())
        row.onClickDelegate!!.sendClick(done)
        val style = car.getCarService(TestScreenManager::class.java).screensPushed.last() as RouteStyleCarScreen
        ScreenController(style).moveToState(Lifecycle.State.RESUMED)
        // The first style is taken; which style it is does not matter for the navigator becoming
        // active with Béla as its title.
        val styles = style.onGetTemplate() as ListTemplate
        (styles.singleList!!.items.first() as Row).onClickDelegate!!.sendClick(done)
        until { app.navigator.state.value.active }
        assertEquals("Béla", app.navigator.state.value.title)
        // Navigation is stopped so that it does not keep running while the rest of the test
        // handles messages.
        app.navigator.stop()

        // The message opened and answered with 👍 reaches the server.
        val message = repo.messages.value.single { it.text == "Hol vagy?" }
        val open = MessageCarScreen(car, message)
        ScreenController(open).moveToState(Lifecycle.State.RESUMED)
        val template = open.onGetTemplate() as MessageTemplate
        // The button's label and the text the server receives differ in word order, so the check
        // below looks for the sent text, not the label.
        template.actions.first { it.title.toString() == "👍 Rendben" }.onClickDelegate!!.sendClick(done)
        // until takes a plain lambda, so the suspending inbox call is wrapped in runBlocking;
        // inbox(0L) reads Béla's whole inbox.
        until { runBlocking { belaApi.inbox(0L) }.any { it.text == "Rendben 👍" } }
    }

    @Test
    fun theCarMapDrawsTheRidersOnTheHostsSurface() = runBlocking {
        val repo = app.repository
        val group = repo.ownGroup(server, "Anna")
        server.member("Béla", group.inviteCode!!).sendLocation(47.6, 19.1, null, null, true, null)
        repo.refreshLocations()
        val ctx = TestCarContext.createCarContext(app).apply { updateHandshakeInfo(HandshakeInfo("test", 1)) }
        // STARTED is enough for the session to have registered its surface callback with the app
        // manager.
        SessionController(RiderSession(), ctx, Intent()).moveToState(Lifecycle.State.STARTED)

        // The host hands over its surface: the map is laid out on a display of that size, riders on it.
        val surface = Surface(SurfaceTexture(0))
        // A surface of 800 by 480 pixels at 160 dpi; the width is checked again on the
        // presentation's display.
        ctx.getCarService(TestAppManager::class.java).surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
        val shown = ShadowDialog.getLatestDialog()
        // Walks the dialog's view tree level by level. Each step maps the previous level to all
        // children of its view groups, and ifEmpty turns an empty level into null, which ends the
        // sequence. The first MapView found at any level is taken.
        val map = shown.window!!.decorView.let { root -> generateSequence(listOf(root)) { vs -> vs.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }.flatten().filterIsInstance<MapView>().first() }
        assertEquals(800, (shown as android.app.Presentation).display.width)
        // The fix is set only after the map exists; until then waits for the map to show Béla's
        // marker.
        repo.myFix.value = Fix(47.5, 19.0, null, null, 5.0)
        until { map.overlays.filterIsInstance<Marker>().any { it.title == "Béla" } }
    }
}
