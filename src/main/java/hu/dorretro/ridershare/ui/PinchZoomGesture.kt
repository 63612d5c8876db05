package hu.dorretro.ridershare.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import org.osmdroid.views.MapView

/**
 * Csiptetéses zoom figyelése: két lenyomott ujjnál elmenti a zoomszintet, és ha a gesztus
 * vége után a térkép több mint 0,2 szinttel kijjebb van, meghívja a `zoomOut` visszahívást.
 */
internal suspend fun AwaitPointerEventScope.awaitPinchZoom(
    mapView: MapView,
    pinch: PinchState,
    zoomOut: State<(() -> Unit)?>,
) {
    // The Initial pass with requireUnconsumed = false sees touches before the map consumes them.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var startZoom: Double? = null
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val down = event.changes.count { it.pressed }
        // The zoom is captured once, the first time two fingers are down.
        if (startZoom == null && down >= 2) {
            startZoom = mapView.zoomLevelDouble
            pinch.active = true
        }
        if (event.changes.none { it.pressed }) break
    }
    // A one-finger gesture never set startZoom or pinch.active, so it returns without scheduling
    // anything.
    val z0 = startZoom ?: return
    // 350 ms múlva ellenőrizzük, hogy kijjebb zoomolt-e a térkép
    mapView.postDelayed({
        pinch.active = false
        // With a start zoom of 15.0, zoomOut fires only below 14.8.
        if (mapView.zoomLevelDouble < z0 - 0.2) zoomOut.value?.invoke()
    }, 350)
}
