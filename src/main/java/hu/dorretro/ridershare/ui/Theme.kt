/*
 * Builds the app's Material 3 theme from two fixed color schemes. The theme composable picks dark
 * or light from the forceDark flag or the system setting, sets the layout direction from the
 * current I18n language, and renders the content inside MaterialTheme.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import hu.dorretro.ridershare.I18n

private val Orange = Color(0xFFE8600F)
private val Sand = Color(0xFFF4E9DA)
/**
 * Only these four roles are set; every other color role keeps the library's light defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Orange, onPrimary = Color.White, secondary = Color(0xFFF26B1D), tertiary = Color(0xFF1B1F24)
)
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFFF8A3D), onPrimary = Color(0xFF1B1F24), secondary = Color(0xFFF26B1D),
    tertiary = Sand, background = Color(0xFF111316), surface = Color(0xFF1B1F24), surfaceVariant = Color(0xFF252A31)
)

@Composable
fun RiderShareTheme(forceDark: Boolean = false, content: @Composable () -> Unit) {
    // forceDark can only force dark; when it is false, the system setting decides, so light cannot
    // be forced.
    val dark = if (forceDark) true else isSystemInDarkTheme()
    // Hebrew is laid out right-to-left
    val dir = if (I18n.lang == "he") LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
    }
}
