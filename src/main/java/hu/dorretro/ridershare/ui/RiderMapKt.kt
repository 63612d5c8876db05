package hu.dorretro.ridershare.ui

import android.content.Context
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.FuelStation
import hu.dorretro.ridershare.data.RouteTurn
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.simplefastpoint.LabelledGeoPoint
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlay
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlayOptions
import org.osmdroid.views.overlay.simplefastpoint.SimplePointTheme

fun turnMarker(map: MapView, icons: IconCache, turn: RouteTurn): Marker =
    Marker(map).apply {
        position = GeoPoint(turn.lat, turn.lng)
        icon = icons.turn(turn.severity)
        setAnchor(0.5f, 0.5f)
        infoWindow = null
        setOnMarkerClickListener { _, _ -> false }
    }

/** Night: invert the tile colours, except on satellite imagery. */
fun applyNight(map: MapView, night: Boolean, satellite: Boolean) {
    // Passing null clears an earlier inversion when night mode or satellite changes.
    map.overlayManager.tilesOverlay.setColorFilter(
        if (night && !satellite) TilesOverlay.INVERT_COLORS else null
    )
}

/** Dashed green line through the given [lat, lng] pairs. */
fun footLine(map: MapView, points: List<List<Double>>): Polyline =
    Polyline(map).apply {
        setPoints(points.map { GeoPoint(it[0], it[1]) })
        outlinePaint.color = 0xFF15803D.toInt()
        outlinePaint.strokeWidth = 12f
        outlinePaint.strokeCap = Paint.Cap.ROUND
        // With a round cap, short dashes and long gaps draw as a row of dots.
        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(4f, 22f), 0f)
    }

/** Fit the map to the given points, retrying once the view has a size. */
internal fun fitTo(map: MapView, points: List<GeoPoint>) {
    if (points.isEmpty()) return
    // One point gives a zero-size bounding box, so it is centred at a fixed zoom instead.
    if (points.size == 1) {
        map.controller.setZoom(13.0)
        map.controller.setCenter(points[0])
        return
    }
    // Before layout the view has no size to fit a box into, so the fit is re-posted and keeps
    // retrying until both sides are non-zero.
    if (map.width == 0 || map.height == 0) {
        map.post { fitTo(map, points) }
        return
    }
    // Scaling the box by 1.2 leaves a margin so edge points are not drawn on the border.
    map.zoomToBoundingBox(BoundingBox.fromGeoPointsSafe(points).increaseByScale(1.2f), false)
}

/**
 * Fuel stations as one fast point overlay instead of separate markers.
 * Tapping reports the station index.
 */
fun fuelPointsOverlay(
    stations: List<FuelStation>,
    onClick: (Int) -> Unit,
): SimpleFastPointOverlay {
    // Points keep the order of stations, so the index reported on tap indexes stations directly.
    val points = stations.map { LabelledGeoPoint(it.lat, it.lng, it.name) }
    val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0F8A3C.toInt()
        style = Paint.Style.FILL
    }
    val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0B5D29.toInt()
        textSize = 28f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    val options = SimpleFastPointOverlayOptions.getDefaultStyle()
        .setAlgorithm(SimpleFastPointOverlayOptions.RenderingAlgorithm.MAXIMUM_OPTIMIZATION)
        .setSymbol(SimpleFastPointOverlayOptions.Shape.CIRCLE)
        .setRadius(9f)
        .setSelectedRadius(14f)
        .setCellSize(12)
        .setPointStyle(dot)
        .setTextStyle(label)
        .setMinZoomShowLabels(13)     // names from zoom 13
        .setIsClickable(true)
    return SimpleFastPointOverlay(SimplePointTheme(points, true), options).apply {
        // The index is null when a tap hits no point; such taps are ignored.
        setOnClickListener { _, idx -> idx?.let { onClick(it) } }
    }
}
