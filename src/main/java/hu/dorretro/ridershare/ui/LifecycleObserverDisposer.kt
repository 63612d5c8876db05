/*
 * Releases a map view's lifecycle binding when its disposable effect is disposed: the observer
 * stops getting lifecycle events, then the map is paused and detached.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.osmdroid.views.MapView

/**
 * Disposer, amely a lifecycle-megfigyelőt eltávolítja, és a MapView-t leválasztja.
 */
internal class LifecycleObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        mapView.onPause()
        mapView.onDetach()
    }
}
