/*
 * Unregisters the delayed map listener from the map view when its disposable effect is disposed,
 * so it gets no further map events.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.views.MapView

/**
 * Disposer, amely a térkép-figyelőt eltávolítja.
 */
internal class MapListenerDisposer(
    private val mapView: MapView,
    private val listener: DelayedMapListener,
) : DisposableEffectResult {
    override fun dispose() = mapView.removeMapListener(listener)
}
