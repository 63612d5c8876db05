/*
 * Shows a live osmdroid MapView inside Compose and keeps it in step with the caller's data. On
 * every recomposition the AndroidView update block clears all overlays and rebuilds them in a
 * fixed order, so later layers such as fuel, the navigation route, riders and the own marker paint
 * over earlier ones such as zones, other tours and tracks. Callbacks pass through
 * rememberUpdatedState, so overlays and listeners that are built once still reach the newest
 * lambdas. Camera moves are one-shot effects keyed on fitKey, radarToggle, bird, focus and
 * startAtMe, each posted to the view so it runs after layout. A compass sensor and a GPS-based
 * HeadingTracker write a shared heading target, and a per-frame loop eases the shown heading
 * toward it, rotating the own marker and, while following, the map.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.FuelStation
import hu.dorretro.ridershare.data.JumpSpot
import hu.dorretro.ridershare.data.Photo
import hu.dorretro.ridershare.data.Poi
import hu.dorretro.ridershare.data.PrivacyZone
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.RoadBlock
import hu.dorretro.ridershare.data.RoadGate
import hu.dorretro.ridershare.data.RouteTurn
import hu.dorretro.ridershare.data.SarTask
import hu.dorretro.ridershare.data.SarTrack
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.map.MapSources
import hu.dorretro.ridershare.map.OfflineMaps
import hu.dorretro.ridershare.map.SatelliteSource
import hu.dorretro.ridershare.map.latestRadarPath
import hu.dorretro.ridershare.map.protectedAreasProvider
import hu.dorretro.ridershare.map.radarProvider
import hu.dorretro.ridershare.map.transparentTiles
import hu.dorretro.ridershare.nav.HeadingTracker
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.simplefastpoint.LabelledGeoPoint
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlay
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlayOptions
import org.osmdroid.views.overlay.simplefastpoint.SimplePointTheme

/**
 * Line colours for tours other than the active one, picked by tour id modulo the list size, so a
 * tour keeps the same colour across rebuilds; for example, id 10 with these 8 colours takes index
 * 2.
 */
private val TOUR_LINE_COLORS = listOf(
    -870354965, -863099734, -872380037, -857186289,
    -868660821, -859695013, -869368526, -865252287,
)
/**
 * Initial camera centre, used with zoom 7 when the MapView is first created and before any fit or
 * follow moves it.
 */
private val HUNGARY = GeoPoint(47.16, 19.5)
/**
 * While radar is on, the latest radar frame path is fetched again every 600,000 ms, which is ten
 * minutes.
 */
private const val RADAR_REFRESH_MS = 10L * 60_000
/**
 * Radar switch-on caps the zoom here; only a view zoomed in further than this is saved and zoomed
 * out, and only such a saved view is restored later.
 */
private const val RADAR_ZOOM = 8.0
/**
 * Poll interval of the heading loop while no heading is known, so it does not wake on every frame
 * for nothing.
 */
private const val HEADING_WAIT_MS = 500L

/** The live osmdroid map with riders, tours, routes and the optional overlay layers. */
@Composable
fun RiderMap(
    riders: List<RiderLocation>,
    tour: Tour?,
    /** Re-fit the camera when this changes (e.g. a tour id or a boxed-area fingerprint). */
    fitKey: Any?,
    modifier: Modifier = Modifier,
    pois: List<Poi> = emptyList(),
    /** rider key -> avatar bitmap. */
    avatars: Map<String, Bitmap> = emptyMap(),
    satellite: Boolean = false,
    topo: Boolean = false,
    trails: Boolean = false,
    /** Called with the lat/lng of a map long-press. */
    onLongPress: ((lat: Double, lng: Double) -> Unit)? = null,
    /** Tapping a POI marker. */
    onPoiClick: ((Poi) -> Unit)? = null,
    /** Navigation route ([[lat,lng],...]). */
    navRoute: List<List<Double>>? = null,
    /** Own position. */
    me: Fix? = null,
    /** Keep the camera on the own position. */
    follow: Boolean = false,
    drones: List<DroneMark> = emptyList(),
    footSegments: List<List<List<Double>>> = emptyList(),
    /** Never fetch online tiles. */
    offlineOnly: Boolean = false,
    night: Boolean = false,
    /** Follow-mode camera offset, fraction of the map box. */
    followOffsetX: Float = 0f,
    followOffsetY: Float = 0f,
    /** The map's current bounds, reported after camera moves. */
    onBoundsChanged: ((BoundingBox) -> Unit)? = null,
    fuel: List<FuelStation> = emptyList(),
    onFuelClick: ((FuelStation) -> Unit)? = null,
    /** Center once at z15 on the first own fix when no tour is loaded. */
    startAtMe: Boolean = false,
    track: List<List<Double>>? = null,
    zones: List<PrivacyZone> = emptyList(),
    /** Called with the lat/lng of a confirmed single tap. */
    onTap: ((lat: Double, lng: Double) -> Unit)? = null,
    /** Two lines to compare and fit the camera to. */
    compare: Pair<List<List<Double>>, List<List<Double>>>? = null,
    pin: Waypoint? = null,
    onPinClick: (() -> Unit)? = null,
    /** Tapping near a rider marker. */
    onRiderClick: ((RiderLocation) -> Unit)? = null,
    /** Entering bird mode: north up, zoom out to at most 13 and re-center on the own position. */
    bird: Boolean = false,
    birdKeepView: Boolean = false,
    /** The user zoomed out with a pinch. */
    onUserZoomOut: (() -> Unit)? = null,
    radar: Boolean = false,
    protectedAreas: Boolean = false,
    turns: List<RouteTurn> = emptyList(),
    /** Radar on: zoom out to at most RADAR_ZOOM, remembering the view; radar off: restore it. */
    radarToggle: RadarToggle? = null,
    /** One-shot camera move: fit several points or fly to one. */
    focus: MapFocus? = null,
    teamTracks: List<SarTrack> = emptyList(),
    sarTasks: List<SarTask> = emptyList(),
    onSarTaskClick: ((SarTask) -> Unit)? = null,
    roadBlocks: List<RoadBlock> = emptyList(),
    onRoadBlockClick: ((RoadBlock) -> Unit)? = null,
    blockDraft: List<List<Double>>? = null,
    blockPreview: List<List<Double>>? = null,
    gates: List<RoadGate> = emptyList(),
    onGateClick: ((RoadGate) -> Unit)? = null,
    bizLogos: Map<String, Bitmap> = emptyMap(),
    photos: List<Photo> = emptyList(),
    onPhotoClick: ((Photo) -> Unit)? = null,
    allTours: List<Tour> = emptyList(),
    onTourClick: ((Tour) -> Unit)? = null,
    highlights: List<MapHighlight> = emptyList(),
    jumpSpots: List<JumpSpot> = emptyList(),
    onJumpSpotClick: ((JumpSpot) -> Unit)? = null,
    /** A planner waypoint dragged to a new place: its index and position. */
    onWaypointMoved: ((Int, Double, Double) -> Unit)? = null,
) {
    // The update block, overlays and listeners outlive single compositions, so each callback is
    // wrapped in rememberUpdatedState and read through .value at event time to reach the latest
    // lambda; a null onWaypointMoved becomes a no-op, but dragging is only switched on when it is
    // non-null.
    val waypointMoved = rememberUpdatedState(onWaypointMoved ?: { _, _, _ -> })
    val jumpSpotClick = rememberUpdatedState(onJumpSpotClick)
    val tourClick = rememberUpdatedState(onTourClick)
    val photoClick = rememberUpdatedState(onPhotoClick)
    val gateClick = rememberUpdatedState(onGateClick)
    val roadBlockClick = rememberUpdatedState(onRoadBlockClick)
    val sarTaskClick = rememberUpdatedState(onSarTaskClick)
    val pinClick = rememberUpdatedState(onPinClick)
    val context = LocalContext.current
    val longPress = rememberUpdatedState(onLongPress)
    val tap = rememberUpdatedState(onTap)
    // The satellite label provider and overlay are built once and reused; transparent loading
    // colours keep unloaded label tiles from covering the imagery with a grey grid.
    val labelsProvider = remember { MapTileProviderBasic(context, SatelliteSource.LABELS) }
    val labels = remember { TilesOverlay(labelsProvider, context).apply {
        setLoadingBackgroundColor(Color.TRANSPARENT)
        setLoadingLineColor(Color.TRANSPARENT)
    } }
    // Latest radar frame path, refreshed while radar is on.
    val radarPath by produceState(initialValue = null as String?, radar) {
        // produceState restarts its coroutine whenever radar changes, cancelling the previous
        // loop; with radar off it returns at once without writing a new value.
        if (!radar) return@produceState
        while (true) {
            // A null result keeps the previous path instead of clearing it, so the radar layer
            // stays up until a newer frame is known.
            latestRadarPath()?.let { path -> value = path }
            delay(RADAR_REFRESH_MS)
            if (!radar) return@produceState
        }
    }
    // Each new path builds a new tile provider and then a new overlay at 60% opacity; while the
    // path is null both are null and the update block skips the radar layer.
    val radarTiles = remember(radarPath) { radarPath?.let { radarProvider(context, it) } }
    val radarOverlay = remember(radarTiles) { radarTiles?.let { transparentTiles(it, context, 0.6f) } }
    // Keyed on the overlay, so the effect runs again for every new radar frame and hands the
    // outgoing overlay to TilesDisposer.
    DisposableEffect(radarOverlay) { TilesDisposer(radarOverlay) }
    // Protected-area tiles are built once at full opacity and are only put on the map while
    // protectedAreas is on.
    val protectedTiles = remember { protectedAreasProvider(context) }
    val protectedOverlay = remember { transparentTiles(protectedTiles, context, 1f) }

    // The view found when radar was switched on, restored when it is switched off.
    val radarSaved = remember { mutableStateOf<Pair<GeoPoint, Double>?>(null) }
    // Fed every own position in the update block; its bearing becomes the heading target only when
    // the compass is not in use.
    val headingTracker = remember { HeadingTracker() }
    // Set to the result of registering the rotation-vector listener, so it stays false on devices
    // without that sensor and the GPS bearing is then always used.
    val compassOn = remember { mutableStateOf(false) }
    // One-element arrays carry headings in degrees between the update block, the compass listener
    // and the easing loop without causing recomposition; NaN means no heading is known yet.
    val headingTarget = remember { floatArrayOf(Float.NaN) }
    val headingShown = remember { floatArrayOf(Float.NaN) }
    // Holds the own marker from the last rebuild, so the easing loop can rotate it between
    // rebuilds.
    val meMarkerRef = remember { arrayOfNulls<Marker>(1) }
    val riderTap = rememberUpdatedState(onRiderClick)
    val ridersNow = rememberUpdatedState(riders)
    // Filled in when the MapView is created; the tap receiver reads it because it is built before
    // the map exists.
    val mapRef = remember { arrayOfNulls<MapView>(1) }
    val events = remember {
        MapEventsOverlay(object : MapEventsReceiver {
            // A confirmed tap first looks for a rider, and only if none is hit goes on to onTap.
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                val rc = riderTap.value
                val mv = mapRef[0]
                if (rc != null && p != null && mv != null) {
                    // The nearest rider within 36dp of the tap wins.
                    val proj = mv.projection
                    // Both the tap and each rider are turned into screen pixels with the current
                    // projection, so the hit radius is on the screen and does not change with
                    // zoom.
                    val at = proj.toPixels(p, null)
                    // 36 dp in pixels; for example, at density 3 a rider counts as hit within 108
                    // px.
                    val radius = mv.resources.displayMetrics.density * 36f
                    // Every rider is measured against the tap, those outside the radius are
                    // dropped, and the closest remaining one is taken; with no riders or no rider
                    // in range, hit is null.
                    val hit = ridersNow.value
                        .map { rider ->
                            val point = proj.toPixels(GeoPoint(rider.lat, rider.lng), null)
                            rider to hypot((point.x - at.x).toDouble(), (point.y - at.y).toDouble())
                        }
                        .filter { it.second <= radius }
                        .minByOrNull { it.second }
                        ?.first
                    // Returning true consumes the tap, so onTap is not called for a tap on a
                    // rider.
                    if (hit != null) {
                        rc(hit)
                        return true
                    }
                }
                // With no onTap the method returns false, so osmdroid can hand the tap to other
                // overlays.
                val cb = tap.value ?: return false
                p?.let { cb(it.latitude, it.longitude) }
                return true
            }

            // Long presses follow the same rule: handled only when onLongPress is set, otherwise
            // passed on.
            override fun longPressHelper(p: GeoPoint?): Boolean {
                val cb = longPress.value ?: return false
                p?.let { cb(it.latitude, it.longitude) }
                return true
            }
        })
    }
    // The MapView is created once and kept across recompositions; MAPNIK is only the start source,
    // as MapSources.apply in the update block sets the real one from the toggles.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            // Dark background until the first tiles load, so the map doesn't flash white at night.
            setBackgroundColor(Color.rgb(0x0F, 0x14, 0x19))
            // Pinch zoom and rotation gestures are on, and the built-in zoom buttons are hidden.
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Tiles are scaled to screen density so labels stay readable on dense displays.
            setTilesScaledToDpi(true)
            controller.setZoom(7.0)
            controller.setCenter(HUNGARY)
        }.also { mapRef[0] = it }
    }
    // Created once and used for every marker icon built in the update block.
    val icons = remember { IconCache(context) }
    val boundsCallback = rememberUpdatedState(onBoundsChanged)
    val fuelClick = rememberUpdatedState(onFuelClick)
    // Pairs the station list with the fast point overlay built from it, so the overlay is reused
    // while an equal list comes in.
    val fuelPoints = remember { mutableStateOf<Pair<List<FuelStation>, SimpleFastPointOverlay>?>(null) }
    // Counter bumped by riderMapMaybeTick after a noticeable camera move; the update block reads
    // it only when fuel or business logos are shown, since only those layers depend on the view
    // box or zoom.
    val viewTick = remember { mutableStateOf(0) }
    // Collected so a change to the offline maps recomposes and the update block applies the tile
    // sources again.
    val offlineVersion by OfflineMaps.version.collectAsState()
    DisposableEffect(mapView) {
        // Events are batched so the bounds and the tick follow only after 400 ms without further
        // scroll or zoom.
        val listener = DelayedMapListener(MapBoundsListener(boundsCallback, mapView, arrayOfNulls(1), viewTick), 400L)
        mapView.addMapListener(listener)
        MapListenerDisposer(mapView, listener)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, the observer forwards resume and pause to the map and is replaced
    // when the lifecycle owner changes.
    DisposableEffect(lifecycle) { lifecycleEffect(lifecycle, mapView) }
    // The map detaches only the layers on it when it goes: the labels and protected areas, if off, go here first.
    DisposableEffect(mapView) { onDispose { listOf(labels, protectedOverlay).filter { it !in mapView.overlays }.forEach { it.onDetach(mapView) } } }
    // Shared by the gesture handler and the follow logic: while a pinch is active, follow does not
    // recentre the map and the heading loop does not rotate it.
    val pinch = remember { PinchState() }
    val zoomOut = rememberUpdatedState(onUserZoomOut)
    // Marks multi-finger gestures as a pinch and reports a pinch that zoomed the map out.
    val gestureModifier = Modifier.pointerInput(mapView) { awaitEachGesture { awaitPinchZoom(mapView, pinch, zoomOut) } }

    Box(modifier) {
        // The factory returns the remembered view, so the same map survives recompositions; update
        // runs again whenever any state it read has changed.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize().then(gestureModifier), update = { view ->
            // Reading these states makes the update run again when they change.
            check(offlineVersion >= 0)
            if (fuel.isNotEmpty()) check(viewTick.value >= 0)
            if (bizLogos.isNotEmpty()) check(viewTick.value >= 0)
            MapSources.apply(view, context, satellite, offlineOnly, topo, trails)
            labelsProvider.setUseDataConnection(!offlineOnly)
            applyNight(view, night, satellite)
            view.overlays.clear()
            view.overlays.add(events)
            // Place labels over the imagery, only in satellite mode.
            if (satellite) view.overlays.add(labels)
            // Repaint the map when the protected-area or radar tiles finish loading.
            view.tileRequestCompleteHandler?.let { handler ->
                protectedTiles.tileRequestCompleteHandlers.add(handler)
                radarTiles?.tileRequestCompleteHandlers?.add(handler)
            }
            if (protectedAreas) {
                // Protected-area tiles also honour the offline flag, set each time before the
                // overlay is added.
                protectedOverlay.setUseDataConnection(!offlineOnly)
                view.overlays.add(protectedOverlay)
            }
            if (radar && radarOverlay != null) view.overlays.add(radarOverlay)
            // Privacy zones: a dashed circle with the zone's name.
            for (zone in zones) {
                view.overlays.add(
                    Polygon(view).apply {
                        // osmdroid builds the circle from a centre and a radius in metres, so the
                        // zone radius is taken as metres.
                        points = Polygon.pointsAsCircle(GeoPoint(zone.lat, zone.lng), zone.radius.toDouble())
                        fillPaint.color = 0x33607D8B
                        outlinePaint.color = 0xCC546E7A.toInt()
                        outlinePaint.strokeWidth = 5f
                        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
                        title = "🔒 ${zone.name}"
                        // Let taps through to what lies beneath.
                        setOnClickListener { _, _, _ -> false }
                    },
                )
            }
            // Other tours: a line in the tour's colour and a start marker; a tap opens the tour.
            for (other in allTours) {
                if (tour != null && other.id == tour.id) continue       // the active tour is drawn below
                // The routed geometry is used when it has at least two points, otherwise the
                // waypoints; a tour with fewer than two points is skipped entirely, marker
                // included.
                val pts = (other.route?.geometry?.takeIf { it.size > 1 }
                    ?: other.waypoints.map { listOf(it.lat, it.lng) })
                if (pts.size < 2) continue
                val color = TOUR_LINE_COLORS[(other.id % TOUR_LINE_COLORS.size).toInt()]
                // Returning true consumes the tap, so a tap on a tour line or its start marker
                // does not reach the map tap handler.
                val onClick = { tourClick.value?.invoke(other); true }
                view.overlays.add(Polyline(view).apply {
                    setPoints(pts.map { GeoPoint(it[0], it[1]) })
                    outlinePaint.color = color
                    outlinePaint.strokeWidth = 9f
                    outlinePaint.strokeCap = Paint.Cap.ROUND; outlinePaint.strokeJoin = Paint.Join.ROUND
                    title = other.name
                    setOnClickListener { _, _, _ -> onClick() }
                })
                // Start marker on the first point.
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(pts.first()[0], pts.first()[1])
                    icon = icons.tourStart(color)
                    setAnchor(0.5f, 0.5f)
                    title = other.name
                    setOnMarkerClickListener { _, _ -> onClick() }
                })
            }
            // Teammates' tracks: a solid line in the teammate's colour; taps pass through.
            for (track in teamTracks) {
                // Each segment is drawn as its own line, so gaps between segments stay open; a
                // segment with a single point is skipped.
                for (seg in track.segments()) {
                    if (seg.size > 1) view.overlays.add(Polyline(view).apply {
                        setPoints(seg.map { GeoPoint(it[0], it[1]) })
                        // Keeps only the RGB of the parsed colour and forces the alpha to 0xDD;
                        // for example, 0xFF112233 becomes 0xDD112233.
                        outlinePaint.color = 0xDD000000.toInt() or (parseColor(track.color) and 0xFFFFFF)
                        outlinePaint.strokeWidth = 6f
                        outlinePaint.strokeCap = Paint.Cap.ROUND; outlinePaint.strokeJoin = Paint.Join.ROUND
                        title = track.name
                        setOnClickListener { _, _, _ -> false }
                    })
                }
            }
            // Search tasks: an area is a dashed closed outline, a route a dashed line,
            // plus a marker on the navigation target.
            for (task in sarTasks) {
                // Accepted tasks are drawn in one colour and every other status in another; the
                // same colour is used for the line or area and for the target marker.
                val accepted = task.status == "accepted"
                val color = if (accepted) 0xFFF9A825.toInt() else 0xFFD32F2F.toInt()
                val onClick = { sarTaskClick.value?.invoke(task); true }
                // A blank title falls back to a fixed label, which also names the target marker.
                val name = task.title.ifBlank { "Feladat" }
                val pts = task.points.map { GeoPoint(it.lat, it.lng) }
                // Only "route" and "area" kinds draw a shape; any other kind still gets its target
                // marker below.
                when (task.kind) {
                    "route" -> if (pts.size > 1) view.overlays.add(Polyline(view).apply {
                        setPoints(pts)
                        outlinePaint.color = color
                        outlinePaint.strokeWidth = 14f
                        outlinePaint.strokeCap = Paint.Cap.ROUND
                        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(32f, 20f), 0f)
                        title = name
                        setOnClickListener { _, _, _ -> onClick() }
                    })
                    "area" -> if (pts.size > 2) view.overlays.add(Polygon(view).apply {
                        // The first point is repeated at the end to close the outline; an area
                        // needs at least three points.
                        points = pts + pts.first()
                        // The fill reuses the task colour at alpha 0x2E; for example, 0xFFD32F2F
                        // gives a fill of 0x2ED32F2F.
                        fillPaint.color = (color and 0xFFFFFF) or 0x2E000000
                        outlinePaint.color = color
                        outlinePaint.strokeWidth = 7f
                        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(28f, 16f), 0f)
                        title = name
                        setOnClickListener { _, _, _ -> onClick() }
                    })
                }
                // The target, if the task has one.
                task.navTarget?.let { target ->
                    view.overlays.add(Marker(view).apply {
                        position = GeoPoint(target.lat, target.lng)
                        icon = icons.sarTarget(name, color)
                        // Anchored above centre, so the marked point sits slightly below the
                        // middle of the icon.
                        setAnchor(0.5f, 0.3f)
                        title = name
                        setOnMarkerClickListener { _, _ -> onClick() }
                    })
                }
            }
            // Photos
            for (photo in photos) {
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(photo.lat, photo.lng)
                    icon = icons.photo()
                    setAnchor(0.5f, 0.5f)
                    setOnMarkerClickListener { _, _ -> photoClick.value?.invoke(photo); true }
                })
            }
            // Road gates
            for (gate in gates) {
                // A gate whose business logo is loaded shows the logo; otherwise the category icon.
                val logo = gate.business?.logoUrl
                val logoBmp = logo?.let { bizLogos[it] }
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(gate.lat, gate.lng)
                    // The logo is used only when its URL and a loaded bitmap both exist; it is
                    // sized by the current zoom, and because a non-empty bizLogos makes update
                    // read viewTick, a zoom change rebuilds it at the new size.
                    icon = if (logo != null && logoBmp != null) {
                        BizLogo.marker(context.resources, logo, logoBmp, view.zoomLevelDouble)
                    } else {
                        icons.poi(gate.category)
                    }
                    // Category icons are drawn slightly see-through, while loaded logos are fully
                    // opaque.
                    alpha = if (logoBmp != null) 1f else 0.85f
                    setAnchor(0.5f, 0.5f)
                    setOnMarkerClickListener { _, _ -> gateClick.value?.invoke(gate); true }
                })
            }
            // Road blocks: a dashed line with the reason's icon at its middle; details on tap.
            for (block in roadBlocks) {
                // A block needs at least two points; shorter ones get neither a line nor an icon.
                if (block.points.size < 2) continue
                val pts = block.points.map { GeoPoint(it[0], it[1]) }
                val onClick = { roadBlockClick.value?.invoke(block); true }
                view.overlays.add(Polyline(view).apply {
                    setPoints(pts)
                    outlinePaint.color = 0xD9D92D20.toInt()
                    outlinePaint.strokeWidth = 12f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.pathEffect = DashPathEffect(floatArrayOf(24f, 18f), 0f)
                    setOnClickListener { _, _, _ -> onClick() }
                })
                view.overlays.add(Marker(view).apply {
                    // The icon sits on the middle point by index; for example, 5 points give index
                    // 2 and 4 points also give index 2.
                    position = pts[pts.size / 2]
                    // Reasons with no entry in BLOCK_ICONS fall back to the stop sign.
                    icon = icons.roadBlock(BLOCK_ICONS[block.reason] ?: "⛔")
                    setAnchor(0.5f, 0.5f)
                    setOnMarkerClickListener { _, _ -> onClick() }
                })
            }
            // Road block being drawn: its line and a dot on each placed point.
            if (blockDraft != null) {
                val pts = blockDraft.map { GeoPoint(it[0], it[1]) }
                // The routed preview when there is one, otherwise straight lines between the points.
                val line = if (blockPreview != null && pts.size > 1 && blockPreview.size > 1) {
                    blockPreview.map { GeoPoint(it[0], it[1]) }
                } else {
                    pts
                }
                if (line.size > 1) view.overlays.add(Polyline(view).apply {
                    setPoints(line)
                    outlinePaint.color = 0xFFD92D20.toInt()
                    outlinePaint.strokeWidth = 10f
                    outlinePaint.pathEffect = DashPathEffect(floatArrayOf(18f, 14f), 0f)
                    setOnClickListener { _, _, _ -> false }
                })
                pts.forEachIndexed { _, p ->
                    view.overlays.add(Marker(view).apply {
                        position = p
                        icon = icons.blockDot()
                        setAnchor(0.5f, 0.5f)
                        // Returning false lets taps on draft dots through, so new points can be
                        // placed near existing ones.
                        setOnMarkerClickListener { _, _ -> false }
                    })
                }
            }
            // Dropped pin.
            if (pin != null) {
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(pin.lat, pin.lng)
                    // Anchored at the bottom centre, so the tip of the default pin marks the spot.
                    setAnchor(0.5f, 1f)
                    title = pin.name
                    setOnMarkerClickListener { _, _ -> pinClick.value?.invoke(); true }
                })
            }
            // Route comparison: the first line wide and translucent, the second dashed on top.
            if (compare != null) {
                // The first line of the pair is the wide translucent one, the second the dashed
                // one drawn over it.
                val (rival, ours) = compare
                if (rival.size > 1) view.overlays.add(Polyline(view).apply {
                    setPoints(rival.map { GeoPoint(it[0], it[1]) })
                    outlinePaint.color = 0x991F6FEB.toInt()
                    outlinePaint.strokeWidth = 16f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                })
                if (ours.size > 1) view.overlays.add(Polyline(view).apply {
                    setPoints(ours.map { GeoPoint(it[0], it[1]) })
                    outlinePaint.color = 0xFFF57C00.toInt()
                    outlinePaint.strokeWidth = 10f
                    outlinePaint.pathEffect = DashPathEffect(floatArrayOf(26f, 16f), 0f)
                })
            }
            // Recorded track.
            if (track != null && track.size > 1) {
                view.overlays.add(Polyline(view).apply {
                    setPoints(track.map { GeoPoint(it[0], it[1]) })
                    outlinePaint.color = 0xDD8E24AA.toInt()
                    outlinePaint.strokeWidth = 11f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                })
            }
            // Jump spots: a 🦘 pill with the best height; a tap opens the spot.
            for (spot in jumpSpots) {
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(spot.lat, spot.lng)
                    // Formatted with Hungarian locale and one decimal, so the decimal mark is a
                    // comma; for example, 3.0 becomes "3,0 m".
                    icon = icons.pill("🦘", "%.1f m".format(Locale("hu", "HU"), spot.bestHeightM), 0xFFE8600F.toInt(), 0xFFFFFFFF.toInt())
                    setAnchor(0.5f, 0.5f)
                    setOnMarkerClickListener { _, _ -> jumpSpotClick.value?.invoke(spot); true }
                })
            }
            // Highlights: an emoji pill with a label.
            for (h in highlights) view.overlays.add(Marker(view).apply {
                position = GeoPoint(h.lat, h.lng)
                icon = icons.pill(h.emoji, h.label, 0xF2FFFFFF.toInt(), 0xFF14171B.toInt())
                setAnchor(0.5f, 0.5f)
                title = h.title
            })

            if (tour != null) {
                // The active tour is drawn after all other tours, so it lies over them; routed
                // geometry is preferred over the waypoints.
                val tourPts = tour.route?.geometry?.map { GeoPoint(it[0], it[1]) }
                    ?: tour.waypoints.map { GeoPoint(it.lat, it.lng) }
                if (tourPts.size > 1) view.overlays.add(Polyline(view).apply {
                    setPoints(tourPts)
                    outlinePaint.color = 0xCC1F6FEB.toInt()
                    outlinePaint.strokeWidth = 12f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                })
                // Manually drawn segments, dashed; added before the waypoints so the dots stay on top.
                tour.route?.manualSegments?.forEach { seg ->
                    view.overlays.add(Polyline(view).apply {
                        setPoints(seg.map { GeoPoint(it[0], it[1]) })
                        outlinePaint.color = 0xFFF57C00.toInt()
                        outlinePaint.strokeWidth = 12f
                        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(22f, 16f), 0f)
                    })
                }
                // Turn markers of the active tour sit over its route and below its waypoint dots.
                tour.route?.turns?.forEach { t -> view.overlays.add(turnMarker(view, icons, t)) }
                // Icons are numbered from 1, while the drag listener gets the zero-based index;
                // blank names are labelled with that number.
                tour.waypoints.forEachIndexed { i, w ->
                    view.overlays.add(Marker(view).apply {
                        position = GeoPoint(w.lat, w.lng)
                        icon = icons.waypoint(i + 1)
                        setAnchor(0.5f, 0.5f)
                        title = w.name.ifBlank { "${i + 1}. pont" }
                        // In the planner a waypoint is dragged to a new place.
                        if (onWaypointMoved != null) {
                            isDraggable = true
                            // The drag listener gets the updated-state wrapper, so a drag always
                            // reports through the newest onWaypointMoved.
                            setOnMarkerDragListener(PlannerMarkerDragListener(waypointMoved, i))
                        }
                    })
                }
            }
            for (poi in pois) {
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(poi.lat, poi.lng)
                    icon = icons.poi(poi.category)
                    setAnchor(0.5f, 0.5f)
                    title = poi.name
                    snippet = poi.note
                    // A tap shows the info window and reports the POI.
                    onPoiClick?.let { def ->
                        setOnMarkerClickListener { m, _ -> m.showInfoWindow(); def(poi); true }
                    }
                })
            }
            // Fuel stations: real markers when zoomed in to 13+ with at most 150 in view,
            // otherwise one fast point overlay of all stations.
            run {
                // Duplicate ids are dropped before counting, so the same station is never drawn
                // twice.
                val stations = fuel.distinctBy { it.id }
                val box = view.boundingBox
                // Only stations inside the current view box count toward the marker limit;
                // viewTick brings a new check after the camera moves.
                val visible = stations.filter { box.contains(it.lat, it.lng) }
                // For example, zoom 14 with 120 stations in view gives separate markers, while
                // zoom 12, or 200 stations in view, gives the point overlay.
                if (view.zoomLevelDouble >= 13.0 && visible.size <= 150) {
                    for (station in visible) {
                        view.overlays.add(Marker(view).apply {
                            position = GeoPoint(station.lat, station.lng)
                            icon = icons.fuel()
                            setAnchor(0.5f, 0.5f)
                            title = station.name
                            // The brand is left out when it equals the name and the fuels when the
                            // list is empty; the parts that remain are joined with a middle dot.
                            snippet = listOfNotNull(station.brand?.takeIf { it != station.name }, station.fuels.takeIf { it.isNotEmpty() }?.joinToString(", ")).joinToString(" · ")
                            onFuelClick?.let { def -> setOnMarkerClickListener { _, _ -> def(station); true } }
                        })
                    }
                } else {
                    // The point overlay is rebuilt only when the station list changes.
                    val ps = fuelPoints.value?.takeIf { it.first == stations }?.second
                        ?: fuelPointsOverlay(stations) { idx -> fuelClick.value?.invoke(stations[idx]) }
                            .also { fuelPoints.value = stations to it }
                    view.overlays.add(ps)
                }
            }

            ((tour?.route?.footSegments ?: emptyList()) + footSegments).forEach { view.overlays.add(footLine(view, it)) }
            // Navigation route.
            if (navRoute != null && navRoute.size > 1) view.overlays.add(Polyline(view).apply {
                setPoints(navRoute.map { GeoPoint(it[0], it[1]) })
                outlinePaint.color = 0xE61565C0.toInt()
                outlinePaint.strokeWidth = 18f
                outlinePaint.strokeCap = Paint.Cap.ROUND
            })
            for (turn in turns) view.overlays.add(turnMarker(view, icons, turn))
            riders.forEach { r ->
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(r.lat, r.lng)
                    // Avatars are looked up by the rider's avatar URL; a rider without a URL, or
                    // one whose bitmap is not loaded, gets null.
                    icon = icons.rider(r.name, r.color, r.avatarUrl?.let { avatars[it] })
                    setAnchor(0.5f, 0.5f)
                    title = r.name
                    // Null parts are dropped, so the snippet shows speed, age, both or neither.
                    snippet = listOfNotNull(formatSpeed(r), formatAgo(r.updatedAt)).joinToString(" · ")
                    onRiderClick?.let { def -> setOnMarkerClickListener { _, _ -> def(r); true } }
                })
            }
            // Drones, rotated to their heading when it is known.
            for (d in drones) view.overlays.add(Marker(view).apply {
                position = GeoPoint(d.lat, d.lng)
                icon = icons.drone()
                setAnchor(0.5f, 0.5f)
                title = "🚁 ${d.name}" + (d.alt?.let { " · ${it.toInt()} m" } ?: "")
                // Only drones with a known heading become flat and rotated; the rest keep an
                // upright icon.
                d.heading?.let { h -> isFlat = true; rotation = -h.toFloat() }
            })
            me?.let { myFix ->
                val bearing = headingTracker.update(myFix)
                // Slow with the compass on: the GPS heading is not used.
                val useCompass = (myFix.speed ?: 0.0) <= 1.5 && compassOn.value
                // The GPS bearing sets the target only outside compass mode; a null bearing leaves
                // the previous target in place.
                if (!useCompass && bearing != null) headingTarget[0] = bearing.toFloat()
                // The marker starts from the eased heading, or from the target before easing has
                // begun; with both NaN it shows the plain position icon.
                val shown = headingShown[0].takeIf { !it.isNaN() } ?: headingTarget[0]
                val meMarker = Marker(view).apply {
                    position = GeoPoint(myFix.lat, myFix.lng)
                    if (shown.isNaN()) {
                        icon = icons.me()
                    } else {
                        icon = icons.meArrow()
                        isFlat = true
                        rotation = -shown
                    }
                    setAnchor(0.5f, 0.5f)
                    setInfoWindow(null)
                }
                // Stored so the heading loop can rotate this marker between rebuilds.
                meMarkerRef[0] = meMarker
                view.overlays.add(meMarker)
                if (follow && !pinch.active) {
                    // The centre offset is a fraction of the view size; for example, width 1080
                    // and followOffsetX 0.25 move it 270 px.
                    view.setMapCenterOffset((view.width * followOffsetX).toInt(), (view.height * followOffsetY).toInt())
                    // Zooms in to 17 only from below 15 and only while no radar view is saved, so
                    // follow does not undo a radar zoom-out.
                    if (view.zoomLevelDouble < 15.0 && radarSaved.value == null) view.controller.setZoom(17.0)
                    view.controller.animateTo(GeoPoint(myFix.lat, myFix.lng))
                } else if (view.mapOrientation != 0f) {
                    // Outside follow mode, or while pinching, a rotated map is turned back to
                    // north up.
                    view.mapOrientation = 0f
                }
            }
            view.invalidate()
        })
    }
    val meNow = rememberUpdatedState(me)
    val followNow = rememberUpdatedState(follow)
    // Device compass feeds the heading target while the own position is known and slow.
    DisposableEffect(Unit) {
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without a rotation-vector sensor nothing is registered and compassOn stays false.
        val rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return@DisposableEffect NoOpDisposer()
        // The listener gets the latest own position, the context, scratch arrays and the shared
        // headingTarget that it writes into.
        val listener = CompassListener(meNow, FloatArray(9), context, FloatArray(9), FloatArray(3), headingTarget)
        // registerListener reports whether registration worked; CompassDisposer gets the sensor
        // manager, listener and flag for teardown.
        compassOn.value = sensors.registerListener(listener, rotation, SensorManager.SENSOR_DELAY_UI)
        CompassDisposer(sensors, listener, compassOn)
    }
    // Per frame, ease the shown heading towards the target along the shorter way round;
    // changes under 0.3° are skipped.
    LaunchedEffect(Unit) {
        // Waits for the first frame before the loop starts.
        withFrameNanos { }
        while (true) {
            val target = headingTarget[0]
            // Without a heading there is nothing to ease: look again later instead of every frame.
            if (target.isNaN()) { delay(HEADING_WAIT_MS); continue }
            run {
                var shown = headingShown[0]
                // On the first known heading the shown value snaps straight to the target.
                if (shown.isNaN()) shown = target
                // Wraps the difference into the range -180 to 180; for example, target 10 and
                // shown 350 give ((-340 % 360) + 540) % 360 - 180 = 20, turning 20° the short way.
                val diff = ((target - shown) % 360f + 540f) % 360f - 180f
                // Gaps under 0.3° are skipped, except on the first heading, which is always
                // applied.
                if (!(abs(diff) < 0.3f) || headingShown[0].isNaN()) {
                    // Moves 12% of the gap per frame and wraps into 0 to 360; for example, shown
                    // 350 with a gap of 20 gives (2.4 + 350 + 360) % 360 = 352.4.
                    val next = (0.12f * diff + shown + 360f) % 360f
                    headingShown[0] = next
                    meMarkerRef[0]?.let { marker ->
                        if (!marker.isFlat) {
                            marker.icon = icons.meArrow()
                            marker.isFlat = true
                        }
                        marker.rotation = -next
                    }
                    // The map turns with the heading only while following with a known position
                    // and no pinch in progress.
                    if (followNow.value && meNow.value != null && !pinch.active) {
                        mapView.mapOrientation = -next
                    }
                    mapView.invalidate()
                }
            }
            // Each pass waits for the next frame, so easing runs at most once per frame.
            withFrameNanos { }
        }
    }
    // Runs when fitKey changes and fits the first non-empty source in order: both compare lines,
    // the tour route or waypoints, the recorded track, then the riders.
    LaunchedEffect(fitKey) {
        val pts = compare?.let { (first, second) -> (first + second).map { GeoPoint(it[0], it[1]) } }
            ?.takeIf { it.isNotEmpty() }
            ?: tour?.let { t ->
                (t.route?.geometry?.map { GeoPoint(it[0], it[1]) }
                    ?: t.waypoints.map { GeoPoint(it.lat, it.lng) })
                    .takeIf { it.isNotEmpty() }
            }
            ?: track?.map { GeoPoint(it[0], it[1]) }?.takeIf { it.isNotEmpty() }
            ?: riders.map { GeoPoint(it.lat, it.lng) }
        // Posted so the fit runs after layout; fitTo also retries while the view has no size, and
        // does nothing when the point list is empty.
        mapView.post { fitTo(mapView, pts) }
    }
    // True only when following and an own position exists; radar zoom changes then set the zoom
    // alone and leave centring to follow.
    val following = rememberUpdatedState(follow && me != null)
    // Radar on: only when zoomed in past RADAR_ZOOM, remember the view and zoom out to it.
    // Radar off: restore the remembered view. The handled flag keeps a toggle from running twice.
    LaunchedEffect(radarToggle) {
        val toggle = radarToggle ?: return@LaunchedEffect
        // The toggle object is marked handled, so the same toggle seen again after recomposition
        // does not zoom a second time.
        if (toggle.handled) return@LaunchedEffect
        toggle.handled = true
        mapView.post {
            if (toggle.on) {
                // For example, at zoom 14 the centre and 14 are saved and the map goes to zoom 8;
                // at zoom 6 nothing is saved, so switching off later restores nothing.
                if (mapView.zoomLevelDouble > RADAR_ZOOM) {
                    val c = mapView.mapCenter
                    radarSaved.value = GeoPoint(c.latitude, c.longitude) to mapView.zoomLevelDouble
                    // While following, only the zoom changes because follow keeps the centre;
                    // otherwise the camera animates over 800 ms.
                    if (following.value) mapView.controller.setZoom(RADAR_ZOOM)
                    else mapView.controller.animateTo(c, RADAR_ZOOM, 800L)
                }
            } else {
                radarSaved.value?.let { (c, z) ->
                    if (following.value) { mapView.controller.setZoom(z) } else mapView.controller.animateTo(c, z, 800L)
                }
                // Clearing the saved view lets follow mode raise the zoom again.
                radarSaved.value = null
            }
        }
    }
    LaunchedEffect(bird) {
        // Runs only when bird turns on and birdKeepView is off; turning bird off does nothing.
        if (bird && !birdKeepView) mapView.post {
            mapView.mapOrientation = 0f
            mapView.setMapCenterOffset(0, 0)
            // Zoom is capped at 13; for example, 16 becomes 13 and 10 stays 10.
            mapView.controller.setZoom(min(mapView.zoomLevelDouble, 13.0))
            me?.let { mapView.controller.animateTo(GeoPoint(it.lat, it.lng)) }
        }
    }
    // Several points are fitted; a single point is flown to at zoom 15 or closer.
    LaunchedEffect(focus) {
        val f = focus ?: return@LaunchedEffect
        if (f.handled) return@LaunchedEffect
        f.handled = true
        // More than one point is fitted; otherwise the focus's own lat and lng are used, not an
        // entry of fit.
        if (f.fit.size > 1) mapView.post { fitTo(mapView, f.fit.map { GeoPoint(it.first, it.second) }) }
        else mapView.post { mapView.controller.setZoom(max(mapView.zoomLevelDouble, 15.0)); mapView.controller.animateTo(GeoPoint(f.lat, f.lng)) }
    }
    // Makes the start-at-me centring happen at most once for this composable.
    val centeredOnMe = remember { mutableStateOf(false) }
    // The key turns true when the first own position arrives with startAtMe set, which starts the
    // effect.
    LaunchedEffect(startAtMe && me != null) {
        val m = me ?: return@LaunchedEffect
        // Skipped when a tour is loaded, so the tour fit is not overridden.
        if (startAtMe && !centeredOnMe.value && tour == null) {
            centeredOnMe.value = true
            mapView.post {
                mapView.controller.setZoom(15.0)
                mapView.controller.setCenter(GeoPoint(m.lat, m.lng))
            }
        }
    }
}

// Bumps viewTick only when the view has moved or zoomed noticeably since the last tick.
internal fun riderMapMaybeTick(
    mapView: MapView,
    lastBox: Array<BoundingBox?>,
    viewTick: MutableState<Int>,
) {
    // Compares the current box with the last ticked one; the first call always ticks because no
    // box is stored yet.
    val b = mapView.boundingBox
    val l = lastBox[0]
    // Ticks when the centre moved more than 30% of the last span or the height changed more than
    // 20%; for example, with a last span of 0.1°, a 0.04° move ticks and a 0.02° move does not.
    if (l == null || abs(b.centerLatitude - l.centerLatitude) > l.latitudeSpan * 0.3
        || abs(b.centerLongitude - l.centerLongitude) > l.longitudeSpanWithDateLine * 0.3
        || abs(b.latitudeSpan - l.latitudeSpan) > l.latitudeSpan * 0.2
    ) {
        lastBox[0] = b
        viewTick.value = viewTick.value + 1
    }
}

/**
 * Forwards resume and pause to the map; LifecycleObserverDisposer gets the lifecycle, observer and
 * map for teardown.
 */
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
    return LifecycleObserverDisposer(lifecycle, observer, mapView)
}

/**
 * Builds a turn marker with an icon chosen by severity, no info window, and a click listener
 * returning false so taps pass through.
 */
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
    // Passing null removes an earlier inversion when night turns off or satellite turns on.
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
        // Short dashes with long gaps and round caps make the line look dotted.
        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(4f, 22f), 0f)
    }

/** Fit the map to the given points, retrying once the view has a size. */
internal fun fitTo(map: MapView, points: List<GeoPoint>) {
    // No points leaves the camera as it is; a single point is centred at zoom 13, since a box
    // around it would have no size.
    if (points.isEmpty()) return
    if (points.size == 1) {
        map.controller.setZoom(13.0)
        map.controller.setCenter(points[0])
        return
    }
    // A view not yet laid out cannot be fitted, so the call posts itself again until the view has
    // a width and height.
    if (map.width == 0 || map.height == 0) {
        map.post { fitTo(map, points) }
        return
    }
    // The box is enlarged by a factor of 1.2 to leave a margin at the edges, and the move is not
    // animated.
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
    // Each point carries the station name as its label, in the same order as the list, so indexes
    // match the stations.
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
    // Maximum-optimization rendering groups points into 12-pixel cells, so dense areas stay fast;
    // labels appear from zoom 13.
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
    // The theme is built with labels enabled so station names can be drawn.
    return SimpleFastPointOverlay(SimplePointTheme(points, true), options).apply {
        // A null index is ignored; only a real point index reaches the callback.
        setOnClickListener { _, idx -> idx?.let { onClick(it) } }
    }
}
