package hu.dorretro.ridershare.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import hu.dorretro.ridershare.map.OfflineMaps
import hu.dorretro.ridershare.map.SatelliteSource
import hu.dorretro.ridershare.map.latestRadarPath
import hu.dorretro.ridershare.map.protectedAreasProvider
import hu.dorretro.ridershare.map.radarProvider
import hu.dorretro.ridershare.map.transparentTiles
import hu.dorretro.ridershare.nav.HeadingTracker
import kotlinx.coroutines.delay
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
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Packed ARGB colour ints; they are negative because the alpha sits in the top byte. Each index is
 * one line kind in the map update: tour, track, the two compare lines, foot, nav, block draft,
 * block preview.
 */
private val TOUR_LINE_COLORS = listOf(
    -870354965, -863099734, -872380037, -857186289,
    -868660821, -859695013, -869368526, -865252287,
)
private val HUNGARY = GeoPoint(47.16, 19.5)
/**
 * 10 × 60,000 = 600,000 ms between radar frame lookups.
 */
private const val RADAR_REFRESH_MS = 10L * 60_000
private const val RADAR_ZOOM = 8.0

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
) {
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
    val labelsProvider = remember { MapTileProviderBasic(context, SatelliteSource.LABELS) }
    // The transparent loading colours let the base map show through while label tiles are still
    // loading.
    val labels = remember { TilesOverlay(labelsProvider, context).apply {
        setLoadingBackgroundColor(Color.TRANSPARENT)
        setLoadingLineColor(Color.TRANSPARENT)
    } }
    // Latest radar frame path, refreshed while radar is on.
    val radarPath by produceState(initialValue = null as String?, radar) {
        // produceState restarts whenever radar changes, so turning radar off ends this loop. A
        // null lookup keeps the previous frame path.
        if (!radar) return@produceState
        while (true) {
            latestRadarPath()?.let { path -> value = path }
            delay(RADAR_REFRESH_MS)
            if (!radar) return@produceState
        }
    }
    val radarTiles = remember(radarPath) { radarPath?.let { radarProvider(context, it) } }
    val radarOverlay = remember(radarTiles) { radarTiles?.let { transparentTiles(it, context, 0.6f) } }
    // Detaches the previous radar overlay whenever a new frame replaces it, and also when the map
    // leaves composition.
    DisposableEffect(radarOverlay) { onDispose { radarOverlay?.onDetach(null) } }
    val protectedTiles = remember { protectedAreasProvider(context) }
    val protectedOverlay = remember { transparentTiles(protectedTiles, context, 1f) }

    // The view found when radar was switched on, restored when it is switched off.
    val radarSaved = remember { mutableStateOf<Pair<GeoPoint, Double>?>(null) }
    val headingTracker = remember { HeadingTracker() }
    val compassOn = remember { mutableStateOf(false) }
    // Plain arrays are written from the sensor callback and the frame loop without causing
    // recomposition. NaN means no heading yet.
    val headingTarget = remember { floatArrayOf(Float.NaN) }
    val headingShown = remember { floatArrayOf(Float.NaN) }
    val meMarkerRef = remember { arrayOfNulls<Marker>(1) }
    val riderTap = rememberUpdatedState(onRiderClick)
    val ridersNow = rememberUpdatedState(riders)
    // Filled when the MapView is created, so the events overlay built before it can reach the
    // projection.
    val mapRef = remember { arrayOfNulls<MapView>(1) }
    val events = remember {
        MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                val rc = riderTap.value
                val mv = mapRef[0]
                if (rc != null && p != null && mv != null) {
                    // The nearest rider within 36dp of the tap wins.
                    val proj = mv.projection
                    val at = proj.toPixels(p, null)
                    // 36dp in pixels, for example 3.0 density × 36 = 108 px.
                    val radius = mv.resources.displayMetrics.density * 36f
                    val hit = ridersNow.value
                        .map { rider ->
                            val point = proj.toPixels(GeoPoint(rider.lat, rider.lng), null)
                            rider to hypot((point.x - at.x).toDouble(), (point.y - at.y).toDouble())
                        }
                        .filter { it.second <= radius }
                        .minByOrNull { it.second }
                        ?.first
                    if (hit != null) {
                        rc(hit)
                        return true
                    }
                }
                // Without a tap callback the event is left unconsumed. With one, it is consumed
                // even when p is null.
                val cb = tap.value ?: return false
                p?.let { cb(it.latitude, it.longitude) }
                return true
            }

            override fun longPressHelper(p: GeoPoint?): Boolean {
                val cb = longPress.value ?: return false
                p?.let { cb(it.latitude, it.longitude) }
                return true
            }
        })
    }
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            // The initial camera sits at zoom 7 over HUNGARY until a fit or focus moves it.
            controller.setZoom(7.0)
            controller.setCenter(HUNGARY)
        }.also { mapRef[0] = it }
    }
    val icons = remember { IconCache(context) }
    val boundsCallback = rememberUpdatedState(onBoundsChanged)
    val fuelClick = rememberUpdatedState(onFuelClick)
    val fuelPoints = remember { mutableStateOf<List<FuelStation>?>(null) }
    // Bumped on every scroll and zoom so that state readers recompose after camera moves.
    val viewTick = remember { mutableStateOf(0) }
    val offlineVersion by OfflineMaps.version.collectAsState()
    DisposableEffect(mapView) {
        fun report() {
            boundsCallback.value?.invoke(mapView.boundingBox)
            viewTick.value = viewTick.value + 1
        }
        val listener = object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean {
                report()
                return false
            }

            override fun onZoom(event: ZoomEvent?): Boolean {
                report()
                return false
            }
        }
        mapView.addMapListener(listener)
        onDispose { mapView.removeMapListener(listener) }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val pinch = remember { PinchState() }
    val zoomOut = rememberUpdatedState(onUserZoomOut)
    // Marks multi-finger gestures as a pinch and reports a pinch that zoomed the map out.
    val gestureModifier = Modifier.pointerInput(mapView) {
        awaitEachGesture {
            val startZoom = mapView.zoomLevelDouble
            do {
                // The Initial pass sees pointer events before the MapView handles them. Two
                // fingers down at any moment mark the whole gesture as a pinch.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.count { it.pressed } >= 2) pinch.active = true
            } while (event.changes.any { it.pressed })
            // Reported only if the zoom at release is below the zoom at touch-down.
            if (pinch.active && mapView.zoomLevelDouble < startZoom) zoomOut.value?.invoke()
            pinch.active = false
        }
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier.then(gestureModifier),
        update = { map ->
            map.setUseDataConnection(!offlineOnly)
            map.overlayManager.tilesOverlay.setColorFilter(if (night) TilesOverlay.INVERT_COLORS else null)
            map.overlays.clear()
            map.overlays.add(events)
            if (satellite) map.overlays.add(labels)
            if (protectedAreas) map.overlays.add(protectedOverlay)
            if (radar && radarOverlay != null) map.overlays.add(radarOverlay)

            fun line(points: List<List<Double>>, color: Int) {
                // A line with fewer than two points draws nothing.
                if (points.size < 2) return
                map.overlays.add(Polyline(map).apply {
                    setPoints(points.map { GeoPoint(it[0], it[1]) })
                    outlinePaint.color = color
                })
            }
            tour?.route?.geometry?.let { line(it, TOUR_LINE_COLORS[0]) }
            track?.let { line(it, TOUR_LINE_COLORS[1]) }
            compare?.let { (first, second) ->
                line(first, TOUR_LINE_COLORS[2])
                line(second, TOUR_LINE_COLORS[3])
            }
            footSegments.forEach { line(it, TOUR_LINE_COLORS[4]) }
            navRoute?.let { line(it, TOUR_LINE_COLORS[5]) }
            blockDraft?.let { line(it, TOUR_LINE_COLORS[6]) }
            blockPreview?.let { line(it, TOUR_LINE_COLORS[7]) }

            riders.forEach { rider ->
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(rider.lat, rider.lng)
                    setOnMarkerClickListener { _, _ ->
                        onRiderClick?.invoke(rider)
                        true
                    }
                })
            }
            pin?.let { p ->
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(p.lat, p.lng)
                    setOnMarkerClickListener { _, _ ->
                        pinClick.value?.invoke()
                        true
                    }
                })
            }
            me?.let { fix ->
                val marker = meMarkerRef[0] ?: Marker(map).also { meMarkerRef[0] = it }
                marker.position = GeoPoint(fix.lat, fix.lng)
                // Centre anchoring keeps the fix at the pivot when the arrow rotates.
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                map.overlays.add(marker)
                // Skipped during a pinch so that recentering doesn't fight the user's fingers.
                if (follow && !pinch.active) {
                    // The offset fractions become pixels, for example 0.25 × 1080 px width = 270
                    // px.
                    map.setMapCenterOffset((followOffsetX * map.width).toInt(), (followOffsetY * map.height).toInt())
                    map.controller.setCenter(marker.position)
                }
            }
            map.invalidate()
        },
    )
    val meNow = rememberUpdatedState(me)
    val followNow = rememberUpdatedState(follow)
    // Device compass feeds the heading target while the own position is known.
    DisposableEffect(Unit) {
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val listener = object : SensorEventListener {
            private val matrix = FloatArray(9)
            private val angles = FloatArray(3)

            override fun onSensorChanged(event: SensorEvent) {
                // With no own fix the target keeps its last value.
                if (meNow.value == null) return
                SensorManager.getRotationMatrixFromVector(matrix, event.values)
                SensorManager.getOrientation(matrix, angles)
                // The azimuth is in radians in [-π, π]. Adding 360 before % maps it into [0, 360),
                // for example -90° becomes 270°.
                headingTarget[0] = (Math.toDegrees(angles[0].toDouble()).toFloat() + 360f) % 360f
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        if (rotation != null) {
            // registerListener returns false on failure, so compassOn is true only while updates
            // are actually registered.
            compassOn.value = sensors.registerListener(listener, rotation, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose {
            sensors.unregisterListener(listener)
            compassOn.value = false
        }
    }
    // Per frame, ease the shown heading towards the target along the shorter way round;
    // changes under 0.3° are skipped.
    LaunchedEffect(Unit) {
        // Waits for the first frame before touching the map.
        withFrameNanos { }
        while (true) {
            val target = headingTarget[0]
            if (!target.isNaN()) {
                var shown = headingShown[0]
                if (shown.isNaN()) shown = target
                // This is the signed shortest turn in [-180, 180). Kotlin % keeps the sign of the
                // dividend, hence +540. Example: target 10, shown 350 gives (-340 % 360 + 540) %
                // 360 - 180 = 20.
                val diff = ((target - shown) % 360f + 540f) % 360f - 180f
                // The first heading is always written, even when diff is 0, so the marker switches
                // to the arrow right away.
                if (!(abs(diff) < 0.3f) || headingShown[0].isNaN()) {
                    // Each frame moves 12% of the remaining turn. Example: shown 350, diff 20
                    // gives 352.4. The +360 keeps the value positive before %.
                    val next = (0.12f * diff + shown + 360f) % 360f
                    headingShown[0] = next
                    meMarkerRef[0]?.let { marker ->
                        if (!marker.isFlat) {
                            marker.icon = icons.meArrow()
                            marker.isFlat = true
                        }
                        // Marker and map rotate by the negative heading.
                        marker.rotation = -next
                    }
                    if (followNow.value && meNow.value != null && !pinch.active) {
                        // The map turns only while following a known own position and not during a
                        // pinch.
                        mapView.mapOrientation = -next
                    }
                    mapView.invalidate()
                }
            }
            withFrameNanos { }
        }
    }
    LaunchedEffect(fitKey) {
        // Fit priority: compare lines, then the tour route or else its waypoints, then the track,
        // then riders. Each empty source falls through to the next.
        val pts = compare?.let { (first, second) -> (first + second).map { GeoPoint(it[0], it[1]) } }
            ?.takeIf { it.isNotEmpty() }
            ?: tour?.let { t ->
                (t.route?.geometry?.map { GeoPoint(it[0], it[1]) }
                    ?: t.waypoints.map { GeoPoint(it.lat, it.lng) })
                    .takeIf { it.isNotEmpty() }
            }
            ?: track?.map { GeoPoint(it[0], it[1]) }?.takeIf { it.isNotEmpty() }
            ?: riders.map { GeoPoint(it.lat, it.lng) }
        // Posted to the view's queue so the fit runs on the UI thread after any pending layout.
        mapView.post { fitTo(mapView, pts) }
    }
    val following = rememberUpdatedState(follow && me != null)
    // Radar on: only when zoomed in past RADAR_ZOOM, remember the view and zoom out to it.
    // Radar off: restore the remembered view. The handled flag keeps a toggle from running twice.
    LaunchedEffect(radarToggle) {
        val toggle = radarToggle ?: return@LaunchedEffect
        if (toggle.handled) return@LaunchedEffect
        // The toggle is marked before posting, so the same toggle object never runs twice.
        toggle.handled = true
        mapView.post {
            if (toggle.on) {
                // The view is saved only when zoomed in further than RADAR_ZOOM. Otherwise nothing
                // is saved, and switching radar off leaves the view unchanged.
                if (mapView.zoomLevelDouble > RADAR_ZOOM) {
                    val c = mapView.mapCenter
                    radarSaved.value = GeoPoint(c.latitude, c.longitude) to mapView.zoomLevelDouble
                    // While following, only the zoom changes, because follow mode keeps
                    // recentering.
                    if (following.value) mapView.controller.setZoom(RADAR_ZOOM)
                    else mapView.controller.animateTo(c, RADAR_ZOOM, 800L)
                }
            } else {
                radarSaved.value?.let { (c, z) ->
                    if (following.value) { mapView.controller.setZoom(z) } else mapView.controller.animateTo(c, z, 800L)
                }
                // Cleared so a later off toggle restores nothing.
                radarSaved.value = null
            }
        }
    }
    LaunchedEffect(bird) {
        if (bird && !birdKeepView) mapView.post {
            mapView.mapOrientation = 0f
            mapView.setMapCenterOffset(0, 0)
            // Zooms out only: 16 becomes 13, and 10 stays 10.
            mapView.controller.setZoom(min(mapView.zoomLevelDouble, 13.0))
            me?.let { mapView.controller.animateTo(GeoPoint(it.lat, it.lng)) }
        }
    }
    // Several points are fitted; a single point is flown to at zoom 15 or closer.
    LaunchedEffect(focus) {
        val f = focus ?: return@LaunchedEffect
        if (f.handled) return@LaunchedEffect
        f.handled = true
        // With zero or one fit point, the camera flies to f.lat/f.lng instead of using fit.
        if (f.fit.size > 1) mapView.post { fitTo(mapView, f.fit.map { GeoPoint(it.first, it.second) }) }
        else mapView.post { mapView.controller.setZoom(max(mapView.zoomLevelDouble, 15.0)); mapView.controller.animateTo(GeoPoint(f.lat, f.lng)) }
    }
    val centeredOnMe = remember { mutableStateOf(false) }
    // Keyed on the combined condition, so this runs when both become true. centeredOnMe limits the
    // jump to once while the map stays composed.
    LaunchedEffect(startAtMe && me != null) {
        val m = me ?: return@LaunchedEffect
        if (startAtMe && !centeredOnMe.value && tour == null) {
            centeredOnMe.value = true
            mapView.post {
                mapView.controller.setZoom(15.0)
                mapView.controller.setCenter(GeoPoint(m.lat, m.lng))
            }
        }
    }
}
