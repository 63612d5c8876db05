/*
 * Ends a compass session when its disposable effect is disposed: the listener stops getting sensor
 * events and the shared compass flag is cleared.
 */
package hu.dorretro.ridershare.ui

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Disposer, amely az érzékelő-feliratkozást leállítja és az iránytűt kikapcsolja.
 */
internal class CompassDisposer(
    private val sensorManager: SensorManager,
    private val listener: CompassListener,
    private val compassOn: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
        // Any composable reading this state then sees the compass as off.
        compassOn.value = false
    }
}
