/*
 * Runs the app's Updater against an in-process stub server under Robolectric. Builds are published
 * to the stub with a plain HTTP POST, then the results of manual and background checks are
 * compared with the version this build was made with. The updater reads its base address through a
 * lambda over the mutable url field, so a test can point it somewhere else after construction.
 * JUnit makes a new instance for each test, so each test gets a fresh server, which is closed
 * after it.
 */
package hu.dorretro.ridershare.update

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    private var url = server.url
    private val updater = Updater(app) { url }

    @After
    fun stop() = server.close()

    /** Publishes a build on the stand-in, as a release does on the real server. */
    private fun publish(versionCode: Int) {
        val c = URL("${server.url}/stub/app?versionCode=$versionCode&versionName=0.2.$versionCode").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The stub rejects an empty body, so any few bytes will do; they are what the updater
        // later downloads as the package.
        c.outputStream.use { it.write(byteArrayOf(0x50, 0x4b, 3, 4)) }
        check(c.responseCode == 200)
    }

    @Test
    fun aNewerBuildIsStagedAndNotified() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Before anything is published the stub answers 404, and the test expects that to count as
        // up to date, not as a failure. A build with the same version code as this one counts as
        // up to date too.
        assertEquals(Updater.Result.UP_TO_DATE, updater.checkManual())
        publish(BuildConfig.VERSION_CODE)
        assertEquals(Updater.Result.UP_TO_DATE, updater.checkManual())
        publish(BuildConfig.VERSION_CODE + 1)
        // The background check is judged only by the notification it leaves in the shadow
        // NotificationManager. Posting that notification needs the permission granted on the first
        // line.
        updater.check(0L)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertTrue(posted.single().contentIntent != null)
        // Once the newer build has been fetched by the background check, a manual check reports it
        // ready instead of checking again.
        assertEquals(Updater.Result.READY, updater.checkManual())
    }

    @Test
    fun aServerThatCannotBeReachedFails() = runBlocking {
        // Nothing is expected to listen on port 9 of loopback, so the connection is refused and
        // the check must come back as FAILED.
        url = "http://127.0.0.1:9"
        assertEquals(Updater.Result.FAILED, updater.checkManual())
    }
}
