/*
 * Checks I18n's lookup through dictionaries written straight into filesDir, so setLang always
 * falls back on that cache because nothing answers at NO_SERVER. One test checks exact,
 * case-insensitive, template, separator and leading-symbol matches, and unknown text. The other
 * checks that a language with no usable cache leaves the current one in place. After each test the
 * language goes back to Hungarian and the main looper is drained.
 */
package hu.dorretro.ridershare

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** No server answers here: setLang falls back on the cached dictionary in filesDir. */
const val NO_SERVER = "http://127.0.0.1:9"

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class I18nTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Writes the file i18n-<lang>.json that setLang reads when the server can't be reached.
     */
    private fun cache(lang: String, json: String) = File(context.filesDir, "i18n-$lang.json").writeText(json)

    @After
    fun backToHungarian() {
        runBlocking { I18n.setLang(context, "hu", NO_SERVER) }
        // The language is snapshot state, whose writes Compose applies from a main-looper message; one
        // left queued at the test's end is dropped, and later Compose tests never get idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun translatesExactTemplatesSeparatorsAndLeadingSymbols() = runBlocking {
        cache(
            "en",
            """{"exact":{"Mégse":"Cancel","Törlés":"Delete"},"tpl":[["{0} csomag","{0} packets"]]}""",
        )
        I18n.setLang(context, "en", NO_SERVER)
        assertEquals("en", I18n.lang)
        assertEquals("Cancel", tr("Mégse"))
        // Lookup ignores case: lowercase "mégse" still finds the "Mégse" entry.
        assertEquals("Cancel", tr("mégse"))
        // The spaces around the text stay as they were; only the core is translated.
        assertEquals("  Delete ", tr("  Törlés "))
        // "{0}" matches "Törlés", which is translated on its own and put into the English
        // template.
        assertEquals("Delete packets", tr("Törlés csomag"))
        // Each part around " · " is translated separately.
        assertEquals("Cancel · Delete", tr("Mégse · Törlés"))
        assertEquals("🗑 Delete", tr("🗑 Törlés"))
        // Text with no entry comes back unchanged.
        assertEquals("Ismeretlen", tr("Ismeretlen"))
    }

    @Test
    fun unknownLanguageOrBrokenCacheKeepsTheLanguage() = runBlocking {
        I18n.setLang(context, "de", NO_SERVER)
        // With no "de" cache and no server, the language stays "hu", which the @After reset
        // guarantees at the start.
        assertEquals("hu", I18n.lang)
        // A cache that isn't JSON is treated like a missing one.
        cache("ro", "not json")
        I18n.setLang(context, "ro", NO_SERVER)
        assertEquals("hu", I18n.lang)
    }
}
