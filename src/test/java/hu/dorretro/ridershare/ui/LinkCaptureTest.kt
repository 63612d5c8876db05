/*
 * Checks that LinkCapture.watchClipboard turns clipboard changes into a stream of place links on
 * LinkCapture.urls. A link inside surrounding text is cut out, and the same link copied again is
 * not emitted twice. A link on another host is ignored, and a new link on the place-link host is
 * emitted.
 */
package hu.dorretro.ridershare.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinkCaptureTest {
    @Test
    fun placeLinksCopiedWhileTheAppRunsAreHandedOnOnce() = runBlocking {
        val app: Application = ApplicationProvider.getApplicationContext()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        LinkCapture.watchClipboard(app)
        // UNDISPATCHED subscribes the collector before the first copy. take(2) ends collection
        // after two links, so a wrong or missing link changes the compared list.
        val got = async(start = CoroutineStart.UNDISPATCHED) { LinkCapture.urls.take(2).toList() }
        fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        copy("Nézd: https://placelinks.example/h/AB12cd?n=Forr%C3%A1s ott találkozunk")
        // The same link copied bare after it was taken from text: it must not come out a second
        // time.
        copy("https://placelinks.example/h/AB12cd?n=Forr%C3%A1s")
        copy("https://example.org/h/other")
        copy("https://placelinks.example/h/ZZ9")
        assertEquals(listOf("https://placelinks.example/h/AB12cd?n=Forr%C3%A1s", "https://placelinks.example/h/ZZ9"), got.await())
    }
}
