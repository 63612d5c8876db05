package hu.dorretro.ridershare

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import hu.dorretro.ridershare.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer

/**
 * Not a test: the README's "Run" command. Starts the server stand-in and the app as Android does
 * (RiderShareApp from the manifest, then MainActivity), puts the stand-in's address into the login
 * screen's server field, then for `run.seconds` prints what the screen shows whenever it changes
 * and saves it to target/screen.png. A file target/stop ends it early.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    /**
     * The rule launches MainActivity before run() begins, so the app is already starting when the
     * server comes up.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val server = StubServer(System.getProperty("stub.port", "0").toInt()).start()
        println("RiderShare stand-in server on ${server.url}")
        // Waits up to 15 s for a node with the text "Szerver"; the server address is typed into
        // that field.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Szerver").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Szerver").performScrollTo().performTextReplacement(server.url)
        // The run.seconds property defaults to "60", which gives an end 60 000 ms after this
        // moment.
        val end = System.currentTimeMillis() + System.getProperty("run.seconds", "60").toLong() * 1000
        // A stop file left from an earlier run is deleted here, so the loop doesn't end at once.
        val stop = File("target/stop").apply { delete() }
        var shown = ""
        while (System.currentTimeMillis() < end && !stop.exists()) {
            compose.waitForIdle()
            // Keeps only lines that carry "Text = '" and strips the tree's "|" drawing, which
            // gives one line per visible text.
            val now = compose.onRoot(useUnmergedTree = true).printToString().lines()
                .filter { "Text = '" in it }.joinToString("\n") { it.trim().removePrefix("|").trim() }
            if (now != shown) {
                shown = now
                println("---- screen ----\n$now")
                // The picture is best effort: a view that hasn't been laid out yet has zero size,
                // createBitmap throws, and the failure is only printed.
                runCatching {
                    val view = compose.activity.window.decorView
                    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                    File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }.onFailure { println("(no picture: ${it.message})") }
            }
            Thread.sleep(500)
        }
        server.close()
    }
}
