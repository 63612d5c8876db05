/*
 * Disposal result for a map effect: it unregisters the lifecycle observer, then detaches the map
 * view.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import org.osmdroid.views.MapView

private class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no later lifecycle event reaches it once the map is
        // detached.
        lifecycle.removeObserver(observer)
        mapView.onDetach()
    }
}
