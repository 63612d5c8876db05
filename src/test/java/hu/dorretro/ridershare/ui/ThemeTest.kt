package hu.dorretro.ridershare.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.LayoutDirection
import hu.dorretro.ridershare.I18n
import hu.dorretro.ridershare.NO_SERVER
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.tr
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Compose applies writes made outside a composition from a main-looper message. When an earlier
     * test in this process ended with that message queued, Robolectric dropped it and Compose posts
     * none again; a screen that never recomposes then never gets idle. So the test applies them.
     */
    private val applies = Handler(Looper.getMainLooper()).let { main ->
        Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    @After
    fun stopApplying() = applies.dispose()

    @Test
    fun hebrewLaysTheAppOutRightToLeft() {
        val context = compose.activity.application
        File(context.filesDir, "i18n-he.json").writeText("""{"exact":{"Mégse":"ביטול"},"tpl":[]}""")
        runBlocking { I18n.setLang(context, "he", NO_SERVER) }
        var direction: LayoutDirection? = null
        compose.setContent {
            RiderShareTheme {
                direction = LocalLayoutDirection.current
                Text(tr(stringResource(R.string.cancel)))
            }
        }
        compose.onNodeWithText("ביטול").assertExists()
        assertEquals(LayoutDirection.Rtl, direction)
        runBlocking { I18n.setLang(context, "hu", NO_SERVER) }
    }
}
