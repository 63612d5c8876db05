/*
 * Bridges osmdroid marker drags to a callback held in Compose state.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State

import org.osmdroid.views.overlay.Marker

/** Forwards only the end-of-drag position of the marker at [index]. */
internal class PlannerMarkerDragListener(
    private val markerMoved: State<(Int, Double, Double) -> Unit>,
    private val index: Int,
) : Marker.OnMarkerDragListener {
    override fun onMarkerDragStart(marker: Marker) {}

    override fun onMarkerDrag(marker: Marker) {}

    override fun onMarkerDragEnd(marker: Marker) {
        // The callback is read from the State at each drag end, so a replaced callback takes
        // effect without re-creating the listener. Latitude is passed before longitude.
        markerMoved.value(index, marker.position.latitude, marker.position.longitude)
    }
}
