/*
 * Handles scroll and zoom the same way: it passes the visible bounding box to the current
 * callback, if one is set, then runs riderMapMaybeTick with the shared holder and counter.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView

internal class MapBoundsListener(
    private val boundsCallback: State<((BoundingBox) -> Unit)?>,
    private val mapView: MapView,
    private val lastBox: Array<BoundingBox?>,
    private val viewTick: MutableState<Int>,
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        // The callback is read from state on each event, so replacing it takes effect without
        // registering the listener again.
        boundsCallback.value?.invoke(mapView.getBoundingBox())
        riderMapMaybeTick(mapView, lastBox, viewTick)
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        boundsCallback.value?.invoke(mapView.getBoundingBox())
        riderMapMaybeTick(mapView, lastBox, viewTick)
        return false
    }

}
