/*
 * Checks that the theme turns a right-to-left language into a right-to-left layout, and that tr
 * looks strings up in a language file. It runs on a plain Application and a ComponentActivity, so
 * only the theme and the translation are exercised. The test writes a one-entry file for the
 * language, switches to it without a server, renders one translated string, and records the layout
 * direction from inside the theme. It switches back to "hu" at the end, because the language is
 * process-wide.
 */
package hu.dorretro.ridershare.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.LayoutDirection
import hu.dorretro.ridershare.I18n
import hu.dorretro.ridershare.NO_SERVER
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.tr
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeTest {
    init { applySnapshotWrites() }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun hebrewLaysTheAppOutRightToLeft() {
        val context = compose.activity.application
        // The exact map gives the translation for the cancel button's text, and tpl is left empty.
        File(context.filesDir, "i18n-he.json").writeText("""{"exact":{"Mégse":"ביטול"},"tpl":[]}""")
        runBlocking { I18n.setLang(context, "he", NO_SERVER) }
        var direction: LayoutDirection? = null
        compose.setContent {
            RiderShareTheme {
                // Captured inside the theme, so the assert sees the direction the theme provides.
                direction = LocalLayoutDirection.current
                Text(tr(stringResource(R.string.cancel)))
            }
        }
        compose.onNodeWithText("ביטול").assertExists()
        assertEquals(LayoutDirection.Rtl, direction)
        runBlocking { I18n.setLang(context, "hu", NO_SERVER) }
    }
}
