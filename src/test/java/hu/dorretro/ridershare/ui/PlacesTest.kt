/*
 * Covers map editing in MainActivity against a local server, each test starting with its own new
 * group. The tests save a named place from a long-press and edit a place from the Places tab. They
 * draw a road block whose preview comes from the server, and make a privacy zone while guarding
 * against a missing position. A camera photo is uploaded and deleted, and a jump spot from an
 * uploaded ride opens its board. touch feeds raw MotionEvents to the osmdroid map view. Results
 * are checked in repository flows, server API calls or map overlays.
 */
package hu.dorretro.ridershare.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.JumpMark
import hu.dorretro.ridershare.data.RecordedRide
import hu.dorretro.ridershare.data.RideStats
import hu.dorretro.ridershare.forgetFileProviderRoots
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.mapView
import hu.dorretro.ridershare.tapMarker
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.shows
import hu.dorretro.ridershare.until
import hu.dorretro.ridershare.waitFor
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    /** A finger on the map at a fraction of its size, held for [holdMs]. */
    private fun touch(fx: Float, fy: Float, holdMs: Long) {
        val map = compose.activity.mapView()
        // Down and up share the down time t; the main looper is idled in between, so callbacks
        // timed from the press, such as a long-press, can fire. The 800 ms calls outlast the
        // platform's long-press timeout, while 40 ms stays a tap.
        val t = SystemClock.uptimeMillis()
        // Coordinates are fractions of the view's size, so 0.5, 0.5 is its centre.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width * fx, map.height * fy, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width * fx, map.height * fy, 0))
        // A further 400 ms of idling after the lift lets delayed handlers run before Compose is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    @Test
    fun aPlaceIsSavedFromALongPressOnlyWithAName() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna") { compose.shows("Térkép") }

        // A long-press on the map: a place there, which the dialog takes only with a name.
        touch(0.5f, 0.5f, 800)
        compose.onNodeWithText("📍 Mentés helyként").performClick()
        compose.onNodeWithText("Mosó").performClick()
        // Saving stays disabled until a name is entered.
        compose.onNodeWithText("Mentés a térképre").assertIsNotEnabled()
        compose.onNodeWithText("Név").performTextInput("Patakmosó")
        compose.onNodeWithText("Mentés a térképre").performClick()
        // The category comes from the chip tapped earlier and must be stored as "wash".
        until { repo.pois.value.any { it.name == "Patakmosó" && it.category == "wash" } }
        compose.waitFor("the place's marker") {
            compose.activity.mapView().overlays.filterIsInstance<Marker>().any { it.title == "Patakmosó" }
        }
    }

    @Test
    fun aPlaceIsRenamedWithANewNoteFromThePlacesTab() = runBlocking {
        val repo = compose.activity.repository
        val group = repo.ownGroup(server, "Anna") { compose.shows("Térkép") }

        // A place renamed with a new note.
        val spring = repo.api.createPoi(group.id, "Forrás", 47.9, 20.4, "food", "hideg", null)
        repo.refreshGroupData()
        compose.onNodeWithText("Helyek").performClick()
        compose.shows("📌 Forrás")
        // The first pencil button; this group has only one place.
        compose.onAllNodesWithText("✏️")[0].performClick()
        compose.onNodeWithText("Név").performTextReplacement("Bükki forrás")
        compose.onNodeWithText("hideg").performTextReplacement("jéghideg")
        compose.onNodeWithText("Mentés a térképre").performClick()
        until { repo.pois.value.any { it.id == spring.id && it.name == "Bükki forrás" && it.note == "jéghideg" } }
    }

    @Test
    fun aRoadBlockIsDrawnAlongItsPreviewAndSaved() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna") { compose.shows("Térkép") }

        // A road block drawn with two taps and saved.
        compose.onNodeWithContentDescription("Térképrétegek").performClick()
        compose.onNodeWithText("Tiltott terület kijelölése").performClick()
        // The Compose test clock is moved a second ahead before the taps, and 30 s after them, so
        // timed UI work runs.
        compose.mainClock.advanceTimeBy(1_000)
        touch(0.2f, 0.3f, 40)
        touch(0.8f, 0.3f, 40)
        compose.mainClock.advanceTimeBy(30_000)
        // The draft is drawn along the server's preview of it, not as the straight line between the taps.
        compose.waitFor("the block's preview") { compose.activity.mapView().overlays.filterIsInstance<Polyline>().any { it.actualPoints.size > 2 } }
        compose.onNodeWithText("Útlezárás mentése").performClick()
        compose.onNodeWithText("Mentés").performClick()
        compose.mainClock.advanceTimeBy(30_000)
        // The visible box widened by a degree on each side, so the saved block falls inside the
        // query.
        val box = compose.activity.mapView().boundingBox
        until { runBlocking { repo.api.roadBlocks(box.latSouth - 1, box.lonWest - 1, box.latNorth + 1, box.lonEast + 1) }.size == 1 }
    }

    @Test
    fun aPrivacyZoneFromALongPressIsRenamedAndNoneOpensWithoutAPosition() = runBlocking<Unit> {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna") { compose.shows("Térkép") }

        // A privacy zone from a long-press, then renamed from the list of zones.
        touch(0.3f, 0.7f, 800)
        compose.onNodeWithText("🔒 Privát zóna ide").performClick()
        compose.onNodeWithText("Mentés").performClick()
        // The zone is saved without typing a name and takes the default one.
        until { repo.privacyZones.value.any { it.name == "Otthon" } }
        compose.onNodeWithText("Szerkeszt").performClick()
        compose.onNodeWithText("Zóna neve").performTextReplacement("Tanya")
        compose.onNodeWithText("Mentés").performClick()
        until { repo.privacyZones.value.map { it.name } == listOf("Tanya") }
        // With no known position a new zone is not opened at 0°, 0°.
        compose.onNodeWithText("+ Új privát zóna").performClick()
        compose.shows("Nem ismert a pozíciód")
        compose.onNodeWithText("Kész").performClick()
    }

    @Test
    fun aPhotoTakenHereGoesUpAndItsOwnerDeletesIt() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna") { compose.shows("Térkép") }

        // A photo taken here goes up to the map, then its owner deletes it.
        forgetFileProviderRoots()
        // The photo takes this position, which lies inside the 47–48 by 18.5–19.5 box queried
        // below.
        repo.myFix.value = Fix(47.5, 19.0, null, null, 5.0)
        compose.mainClock.advanceTimeBy(30_000)
        compose.onNodeWithText("📷").performClick()
        val camera = shadowOf(compose.activity).nextStartedActivityForResult
        // Acts as the camera: writes a 64×48 green JPEG where the app reads the capture, then
        // returns RESULT_OK with the intent the app started.
        File(compose.activity.cacheDir, "photos/capture.jpg").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(compose.activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        compose.shows("📤 Feltöltés")
        compose.onNodeWithText("📤 Feltöltés").performClick()
        until { runBlocking { repo.api.photos(47.0, 18.5, 48.0, 19.5) }.size == 1 }
        val photo = repo.api.photos(47.0, 18.5, 48.0, 19.5).single()
        // The uploader may delete the photo.
        assertTrue(photo.canDelete)
        // The photo's marker is picked by its latitude and by having no title.
        compose.tapMarker("the photo's marker") { it.position.latitude == photo.lat && it.title == null }
        compose.onNodeWithText("🗑 Törlés").performClick()
        until { runBlocking { repo.api.photos(47.0, 18.5, 48.0, 19.5) }.isEmpty() }
    }

    @Test
    fun aJumpSpotOnTheMapOpensItsBoard() = runBlocking {
        val repo = compose.activity.repository
        repo.ownGroup(server, "Anna")
        // A Double, because ride points are stored as lat, lng, time triples.
        val t0 = System.currentTimeMillis().toDouble()
        val jump = JumpMark(47.501, 19.002, air = 0.5, heightM = 1.24, lengthM = 8.6)
        // One recorded ride: two points a minute apart and one jump at the spot tapped below.
        repo.api.uploadRide(RecordedRide("j1", listOf(listOf(47.5, 19.0, t0), listOf(47.51, 19.01, t0 + 60_000)), true, RideStats(jumpList = listOf(jump))))
        repo.myFix.value = Fix(47.5, 19.0, null, null, 5.0)
        compose.shows("Térkép")
        compose.tapMarker("the jump spot's marker") { it.position.latitude == 47.501 }
        compose.shows("🦘 Ugrató")
        compose.shows("ezen az ugratón")
        // Records queried at the jump's position come back with a single top entry, carrying the
        // jump's height and length.
        assertEquals(1.24, repo.records(47.501, 19.002, 100, "jumpHeight").top.single().value, 0.001)
        assertEquals(8.6, repo.records(47.501, 19.002, 100, "jumpLength").top.single().value, 0.001)
    }
}
