/*
 * Drives location sharing end to end against a local StubServer through the app's own repository.
 * Roaming.set turns sharing on only after fine location is granted. The service it asks to start
 * is then built and started by hand through Robolectric. Simulated GPS fixes flow into repo.myFix
 * and up to the server's location list, and a message from a second member becomes a notification.
 * Turning sharing off stops the service and leaves one uploaded ride with both fixes. Every wait
 * goes through until, which polls a condition instead of sleeping.
 */
package hu.dorretro.ridershare.location

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.RiderShareApp
import hu.dorretro.ridershare.member
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.until
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class LocationShareServiceTest {
    private val app: RiderShareApp = ApplicationProvider.getApplicationContext()
    /**
     * Started when the test instance is built and closed after each test in stop.
     */
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    @Test
    fun sharingSendsFixesToTheServerAndNewMessagesAreNotified() = runBlocking {
        val repo = app.repository
        val group = repo.ownGroup(server, "Anna")
        repo.refreshMessages()

        // Before the grant, Roaming.set returns a message instead of starting sharing; after the
        // grant, null means it went ahead.
        assertEquals("Engedélyezd a helyhozzáférést", Roaming.set(app, true))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(Roaming.set(app, true))
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationShareService::class.java.name, started.component!!.className)
        // Robolectric only records the start intent, so the service is built from that intent and
        // taken through create and startCommand here; without this nothing would collect fixes.
        val service = Robolectric.buildService(LocationShareService::class.java, started).create().startCommand(0, 1)
        until { repo.sharing.value }

        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.1; longitude = 20.5; time = System.currentTimeMillis()
        })
        until { repo.myFix.value?.lat == 48.1 }
        // The server's own location list is polled as well, so the fix must have been uploaded and
        // not only stored in myFix.
        until { runBlocking { repo.api.locations(group.id) }.any { it.lat == 48.1 && it.lng == 20.5 } }

        // Béla joins and writes: Anna's phone shows it as a notification.
        server.member("Béla", group.inviteCode!!).sendGroupMessage(group.id, "Mindjárt ott vagyok")
        repo.refreshMessages()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { notifications.allNotifications.any { it.extras.getCharSequence("android.text")?.contains("Mindjárt ott vagyok") == true } }

        // Sharing off: the service stops, and the ride is closed and uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.11; longitude = 20.5; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        until { repo.myFix.value?.lat == 48.11 }
        assertNull(Roaming.set(app, false))
        assertEquals(LocationShareService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // The ride is checked only after destroy: exactly one ride, holding two points, one for
        // each simulated fix (48.1 and 48.11).
        until { runBlocking { repo.api.rides() }.singleOrNull()?.points?.size == 2 }
    }
}
