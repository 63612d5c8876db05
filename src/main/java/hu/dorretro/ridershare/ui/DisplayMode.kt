/*
 * Applies one DisplaySettings value to both the activity window and the composed UI. The activity
 * extension sets system bar visibility, orientation and the keep-screen-on flag, while
 * DisplayFrame insets and rescales content inside a black frame. When enabled is false,
 * DisplayFrame draws content untouched.
 */
package hu.dorretro.ridershare.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import hu.dorretro.ridershare.data.DisplaySettings

fun Activity.applyDisplayMode(settings: DisplaySettings, landscapeView: Boolean = false) {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (settings.enabled) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Landscape is forced if either the setting or landscapeView asks for it; otherwise the
        // sensor decides.
        requestedOrientation = if (settings.landscape || landscapeView) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
        // With the mode off, only landscapeView gives landscape; everything else is locked to
        // portrait.
        requestedOrientation = if (landscapeView) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // The flag is cleared only when the mode is on and keepScreenOn is false, so with the mode off
    // the screen always stays on.
    if (settings.enabled && !settings.keepScreenOn) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

@Composable
fun DisplayFrame(settings: DisplaySettings, content: @Composable () -> Unit) {
    if (!settings.enabled) {
        content()
        return
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Insets are percentages of the offered space, e.g. maxHeight 800dp with topPercent 5
        // gives a 40dp black top margin.
        val top = maxHeight * (settings.topPercent / 100f)
        val bottom = maxHeight * (settings.bottomPercent / 100f)
        val left = maxWidth * (settings.leftPercent / 100f)
        val right = maxWidth * (settings.rightPercent / 100f)
        val parentDensity = LocalDensity.current
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = left, top = top, end = right, bottom = bottom),
            contentAlignment = Alignment.TopStart,
        ) {
            // Scaling density enlarges every dp and sp inside, e.g. density 2 with scale 1.5 draws
            // 10dp as 30px; fontScale is kept unchanged.
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = parentDensity.density * settings.scale,
                    fontScale = parentDensity.fontScale,
                ),
            ) {
                content()
            }
        }
    }
}
