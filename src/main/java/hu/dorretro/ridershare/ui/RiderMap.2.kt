package hu.dorretro.ridershare.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView

private fun radarPathValue(radarPathDelegate: State<String>): String = radarPathDelegate.value

private fun offlineVersionValue(offlineVersionDelegate: State<Int>): Int = offlineVersionDelegate.value

private fun DisposableEffectScope.mapListenerEffect(
    mapView: MapView,
    boundsCallback: State<((BoundingBox) -> Unit)?>,
    viewTick: MutableState<Int>,
): DisposableEffectResult {
    // Shared between zoom and scroll handling; stays null until the first tick or zoom.
    val lastBox = Ref.ObjectRef<BoundingBox?>()
    // Events are batched so the wrapped listener runs only after 400 ms without further scroll or
    // zoom.
    val listener = DelayedMapListener(boundsCallbackListener(boundsCallback, mapView, lastBox, viewTick), 400L)
    mapView.addMapListener(listener)
    return onDisposeListener(mapView, listener)
}

// Bumps viewTick only when the view has moved or zoomed noticeably since the last tick.
internal fun riderMapMaybeTick(
    mapView: MapView,
    lastBox: Ref.ObjectRef<BoundingBox?>,
    viewTick: MutableState<Int>,
) {
    val b = mapView.boundingBox
    val l = lastBox.element
    // The view counts as moved when the center shifts more than 30% of the last span, or the
    // latitude span changes by more than 20%. With a last span of 0.1°, that means a shift over
    // 0.03° or a span change over 0.02°. The first call always ticks because no box is stored yet.
    if (l == null || abs(b.centerLatitude - l.centerLatitude) > l.latitudeSpan * 0.3
        || abs(b.centerLongitude - l.centerLongitude) > l.longitudeSpanWithDateLine * 0.3
        || abs(b.latitudeSpan - l.latitudeSpan) > l.latitudeSpan * 0.2
    ) {
        lastBox.element = b
        viewTick.value = viewTick.value + 1
    }
}

private fun DisposableEffectScope.lifecycleEffect(
    lifecycle: Lifecycle,
    mapView: MapView,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> mapView.onResume()
            Lifecycle.Event.ON_PAUSE -> mapView.onPause()
            else -> {}
        }
    }
    lifecycle.addObserver(observer)
    return onDisposeLifecycleListener(lifecycle, observer, mapView)
}

private fun boundsCallbackListener(
    boundsCallback: State<((BoundingBox) -> Unit)?>,
    mapView: MapView,
    lastBox: Ref.ObjectRef<BoundingBox?>,
    viewTick: MutableState<Int>,
): MapListener = object : MapListener {
    override fun onZoom(event: ZoomEvent): Boolean {
        val cb = boundsCallback.value ?: return false
        val box = mapView.boundingBox
        cb(box)
        // Later scrolls are measured against the zoomed box, so a zoom alone does not cause a
        // tick.
        lastBox.element = box
        return false
    }

    override fun onScroll(event: ScrollEvent): Boolean {
        riderMapMaybeTick(mapView, lastBox, viewTick)
        return false
    }
}

private fun onDisposeListener(
    mapView: MapView,
    listener: MapListener
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        mapView.removeMapListener(listener)
    }
}

private fun onDisposeLifecycleListener(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
    mapView: MapView
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Pauses before detaching, so the map is stopped even if ON_PAUSE never arrived.
        mapView.onPause()
        mapView.onDetach()
    }
}
