package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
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
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Draws every map layer from the given state. Each update rebuilds the whole overlay list, so
 * nothing added to the view by hand survives the next update.
 */
@Composable
fun RiderMap(
    riders: List<RiderLocation>,
    me: Fix?,
    centerSignal: Int,
    modifier: Modifier = Modifier,
    follow: Boolean = false,
    onRiderClick: ((RiderLocation) -> Unit)? = null,
    footSegments: List<List<List<Double>>> = emptyList(),
    satellite: Boolean = false,
    offlineOnly: Boolean = false,
    topo: Boolean = false,
    trails: Boolean = false,
    night: Boolean = false,
    navRoute: List<List<Double>>? = null,
    turns: List<RouteTurn> = emptyList(),
    recenterSignal: Int = 0,
    followOffsetX: Float = 0f,
    pin: Waypoint? = null,
    zones: List<PrivacyZone> = emptyList(),
    allTours: List<Tour> = emptyList(),
    tour: Tour? = null,
    drones: List<DroneMark> = emptyList(),
    pois: List<Poi> = emptyList(),
    avatars: Map<String, Bitmap> = emptyMap(),
    photos: List<Photo> = emptyList(),
    gates: List<RoadGate> = emptyList(),
    roadBlocks: List<RoadBlock> = emptyList(),
    blockDraft: List<List<Double>>? = null,
    blockPreview: List<List<Double>>? = null,
    teamTracks: List<SarTrack> = emptyList(),
    sarTasks: List<SarTask> = emptyList(),
    jumpSpots: List<JumpSpot> = emptyList(),
    highlights: List<MapHighlight> = emptyList(),
    onPoiClick: ((Poi) -> Unit)? = null,
    /**
     * Follow-mode centre offset as a fraction of the view height;
     * zero keeps the rider in the centre.
     */
    followOffsetY: Float = 0f,
    fuel: List<FuelStation> = emptyList(),
    onFuelClick: ((FuelStation) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The `MapView` (osmdroid) wrapped in an `AndroidView`.
    val map = remember {
        // Created once and kept by remember. Recomposition reuses this view and only reruns the
        // update block.
        MapView(context).apply {
            // Dark background until the first tiles load, so the map doesn't flash white at night.
            setBackgroundColor(android.graphics.Color.rgb(0x0F, 0x14, 0x19))
            setMultiTouchControls(true)
            setTilesScaledToDpi(true)
        }
    }
    Box(modifier) {
        // osmdroid draws overlays in list order and hit-tests them from the top down. The order
        // below is therefore the stacking order: later layers cover earlier ones and get taps
        // first.
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize(), update = { view ->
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
                // radarTiles is nullable. When it is absent, only the protected-area tiles get the
                // handler.
                radarTiles?.tileRequestCompleteHandlers?.add(handler)
            }
            if (protectedAreas) {
                // Follows the offline setting, like the satellite labels.
                protectedOverlay.setUseDataConnection(!offlineOnly)
                view.overlays.add(protectedOverlay)
            }
            if (radar && radarOverlay != null) view.overlays.add(radarOverlay)
            // Privacy zones: a dashed circle with the zone's name.
            for (zone in zones) {
                view.overlays.add(
                    org.osmdroid.views.overlay.Polygon(view).apply {
                        // The radius is in metres. The circle is a polygon approximation around
                        // the zone's centre.
                        points = org.osmdroid.views.overlay.Polygon.pointsAsCircle(GeoPoint(zone.lat, zone.lng), zone.radius)
                        fillPaint.color = 0x33607D8B
                        // toInt() is needed because this literal is above Int.MAX_VALUE and is
                        // typed as Long. 0x33607D8B already fits in an Int.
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
                // Skipped here so the active tour isn't drawn twice.
                if (tour != null && other.id == tour.id) continue       // the active tour is drawn below
                // Route geometry is used only when it has at least two points; otherwise the
                // waypoints are used. If both are shorter, the tour is skipped below.
                val pts = (other.route?.geometry?.takeIf { it.size > 1 }
                    ?: other.waypoints.map { listOf(it.lat, it.lng) })
                if (pts.size < 2) continue
                // The colour comes from the tour id modulo the palette size, so a tour keeps its
                // colour across updates. For example, id 7 with a five-colour palette gives index
                // 2.
                val color = TOUR_LINE_COLORS[(other.id % TOUR_LINE_COLORS.size).toInt()]
                // Reads tourClick at tap time, so the current callback is used. Returning true
                // consumes the tap. The line and the start marker share this handler.
                val onClick = { tourClick.value?.invoke(other); true }
                view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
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
                for (seg in track.segments()) {
                    // Segments with a single point are not drawn.
                    if (seg.size > 1) view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                        setPoints(seg.map { GeoPoint(it[0], it[1]) })
                        // Keeps the low 24 bits of the parsed colour and forces alpha to 0xDD,
                        // about 87%. Any alpha in track.color is discarded.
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
                // Only the exact status "accepted" gets amber. Every other status is red.
                val accepted = task.status == "accepted"
                val color = if (accepted) 0xFFF9A825.toInt() else 0xFFD32F2F.toInt()
                val onClick = { sarTaskClick.value?.invoke(task); true }
                val name = task.title.ifBlank { "Feladat" }
                val pts = task.points.map { GeoPoint(it.lat, it.lng) }
                // Kinds other than "route" and "area" draw no shape, but their target marker is
                // still added.
                when (task.kind) {
                    "route" -> if (pts.size > 1) view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                        setPoints(pts)
                        outlinePaint.color = color
                        outlinePaint.strokeWidth = 14f
                        outlinePaint.strokeCap = Paint.Cap.ROUND
                        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(32f, 20f), 0f)
                        title = name
                        setOnClickListener { _, _, _ -> onClick() }
                    })
                    "area" -> if (pts.size > 2) view.overlays.add(org.osmdroid.views.overlay.Polygon(view).apply {
                        // Appends the first point to close the ring, so an area needs at least
                        // three distinct points.
                        points = pts + pts.first()
                        // The fill reuses the task colour's RGB at alpha 0x2E, about 18%.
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
                    view.overlays.add(org.osmdroid.views.overlay.Marker(view).apply {
                        position = GeoPoint(target.lat, target.lng)
                        icon = icons.sarTarget(name, color)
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
                // The logo is used only once its bitmap is in bizLogos. Until then the gate falls
                // back to the category icon.
                val logoBmp = logo?.let { bizLogos[it] }
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(gate.lat, gate.lng)
                    icon = if (logo != null && logoBmp != null) {
                        // Built with the current zoom level, so the icon is recreated on every
                        // update.
                        BizLogo.marker(context.resources, logo, logoBmp, view.zoomLevelDouble)
                    } else {
                        icons.poi(gate.category)
                    }
                    // Category icons are drawn slightly translucent. Loaded logos are drawn fully
                    // opaque.
                    alpha = if (logoBmp != null) 1f else 0.85f
                    setAnchor(0.5f, 0.5f)
                    setOnMarkerClickListener { _, _ -> gateClick.value?.invoke(gate); true }
                })
            }
            // Road blocks: a dashed line with the reason's icon at its middle; details on tap.
            for (block in roadBlocks) {
                if (block.points.size < 2) continue
                val pts = block.points.map { GeoPoint(it[0], it[1]) }
                val onClick = { roadBlockClick.value?.invoke(block); true }
                view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                    setPoints(pts)
                    outlinePaint.color = 0xD9D92D20.toInt()
                    outlinePaint.strokeWidth = 12f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.pathEffect = DashPathEffect(floatArrayOf(24f, 18f), 0f)
                    setOnClickListener { _, _, _ -> onClick() }
                })
                view.overlays.add(org.osmdroid.views.overlay.Marker(view).apply {
                    // The icon sits on the middle point by index, not by distance. Five points
                    // give index 2; two points give the second point.
                    position = pts[pts.size / 2]
                    // An unknown or missing reason shows ⛔.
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
                if (line.size > 1) view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                    setPoints(line)
                    outlinePaint.color = 0xFFD92D20.toInt()
                    outlinePaint.strokeWidth = 10f
                    outlinePaint.pathEffect = DashPathEffect(floatArrayOf(18f, 14f), 0f)
                    setOnClickListener { _, _, _ -> false }
                })
                pts.forEachIndexed { _, p ->
                    view.overlays.add(org.osmdroid.views.overlay.Marker(view).apply {
                        position = p
                        icon = icons.blockDot()
                        setAnchor(0.5f, 0.5f)
                        // Returns false so taps on the dots are not consumed.
                        setOnMarkerClickListener { _, _ -> false }
                    })
                }
            }
            // Dropped pin.
            if (pin != null) {
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(pin.lat, pin.lng)
                    // Anchored at the bottom centre, so the tip of the pin marks the location.
                    setAnchor(0.5f, 1f)
                    title = pin.name
                    setOnMarkerClickListener { _, _ -> pinClick.value?.invoke(); true }
                })
            }
            // Route comparison: the first line wide and translucent, the second dashed on top.
            if (compare != null) {
                // The first element of the pair is drawn underneath, wide and translucent. The
                // second is drawn dashed on top.
                val (rival, ours) = compare
                if (rival.size > 1) view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                    setPoints(rival.map { GeoPoint(it[0], it[1]) })
                    outlinePaint.color = 0x991F6FEB.toInt()
                    outlinePaint.strokeWidth = 16f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                })
                if (ours.size > 1) view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                    setPoints(ours.map { GeoPoint(it[0], it[1]) })
                    outlinePaint.color = 0xFFF57C00.toInt()
                    outlinePaint.strokeWidth = 10f
                    outlinePaint.pathEffect = DashPathEffect(floatArrayOf(26f, 16f), 0f)
                })
            }
            // Recorded track.
            if (track != null && track.size > 1) {
                view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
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
                    // The Hungarian locale gives a decimal comma, so 2.5 becomes "2,5 m".
                    icon = icons.pill("🦘", "%.1f m".format(java.util.Locale("hu", "HU"), spot.bestHeightM), 0xFFE8600F.toInt(), 0xFFFFFFFF.toInt())
                    setAnchor(0.5f, 0.5f)
                    setOnMarkerClickListener { _, _ -> jumpSpotClick.value?.invoke(spot); true }
                })
            }
            // Highlights: an emoji pill with a label.
            for (h in highlights) view.overlays.add(org.osmdroid.views.overlay.Marker(view).apply {
                position = GeoPoint(h.lat, h.lng)
                icon = icons.pill(h.emoji, h.label, 0xF2FFFFFF.toInt(), 0xFF14171B.toInt())
                setAnchor(0.5f, 0.5f)
                title = h.title
            })

            if (tour != null) {
                // Unlike other tours, any non-null geometry is used here even if it has one point.
                // In that case no line is drawn and there is no fallback to the waypoints.
                val tourPts = tour.route?.geometry?.map { GeoPoint(it[0], it[1]) }
                    ?: tour.waypoints.map { GeoPoint(it.lat, it.lng) }
                if (tourPts.size > 1) view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                    setPoints(tourPts)
                    outlinePaint.color = 0xCC1F6FEB.toInt()
                    outlinePaint.strokeWidth = 12f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                })
                // Manually drawn segments, dashed; added before the waypoints so the dots stay on top.
                tour.route?.manualSegments?.forEach { seg ->
                    view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                        setPoints(seg.map { GeoPoint(it[0], it[1]) })
                        outlinePaint.color = 0xFFF57C00.toInt()
                        outlinePaint.strokeWidth = 12f
                        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(22f, 16f), 0f)
                    })
                }
                // Turn markers go after the segments and before the waypoints, so the waypoint
                // dots cover them.
                tour.route?.turns?.forEach { t -> view.overlays.add(turnMarker(view, icons, t)) }
                tour.waypoints.forEachIndexed { i, w ->
                    view.overlays.add(Marker(view).apply {
                        position = GeoPoint(w.lat, w.lng)
                        // Waypoint numbering starts at 1.
                        icon = icons.waypoint(i + 1)
                        setAnchor(0.5f, 0.5f)
                        // A blank name becomes "N. pont", where N is the same 1-based number shown
                        // on the icon.
                        title = w.name.ifBlank { "${i + 1}. pont" }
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
                // Duplicate ids are dropped before counting, and the same list keys the cache.
                val stations = fuel.distinctBy { it.id }
                val box = view.boundingBox
                // The count uses the bounding box at the moment of this update.
                val visible = stations.filter { box.contains(it.lat, it.lng) }
                // For example, zoom 14 with 200 stations in view still uses the point overlay.
                if (view.zoomLevelDouble >= 13.0 && visible.size <= 150) {
                    for (station in visible) {
                        view.overlays.add(Marker(view).apply {
                            position = GeoPoint(station.lat, station.lng)
                            icon = icons.fuel()
                            setAnchor(0.5f, 0.5f)
                            title = station.name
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
            if (navRoute != null && navRoute.size > 1) view.overlays.add(org.osmdroid.views.overlay.Polyline(view).apply {
                setPoints(navRoute.map { GeoPoint(it[0], it[1]) })
                outlinePaint.color = 0xE61565C0.toInt()
                outlinePaint.strokeWidth = 18f
                outlinePaint.strokeCap = Paint.Cap.ROUND
            })
            for (turn in turns) view.overlays.add(turnMarker(view, icons, turn))
            riders.forEach { r ->
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(r.lat, r.lng)
                    // The avatar is looked up by URL. A missing URL or a bitmap that isn't loaded
                    // yet passes null.
                    icon = icons.rider(r.name, r.color, r.avatarUrl?.let { avatars[it] })
                    setAnchor(0.5f, 0.5f)
                    title = r.name
                    // Null parts are dropped, so a rider with neither speed nor time gets an empty
                    // snippet.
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
                // A flat marker turns with the map. The heading is negated, the same way as the
                // own arrow below.
                d.heading?.let { h -> isFlat = true; rotation = -h.toFloat() }
            })
            me?.let { myFix ->
                val bearing = headingTracker.update(myFix)
                // Slow with the compass on: the GPS heading is not used.
                val useCompass = (myFix.speed ?: 0.0) <= 1.5 && compassOn.value
                // In compass mode, or when no bearing is known, the previous target is kept.
                if (!useCompass && bearing != null) headingTarget[0] = bearing.toFloat()
                // NaN means no heading. headingShown wins when it holds a number; otherwise the
                // target is used. If both are NaN, the plain dot is drawn.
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
                    // No info window, so a tap on the own marker opens no bubble.
                    setInfoWindow(null)
                }
                // Each update replaces the stored marker with the newly built one.
                meMarkerRef[0] = meMarker
                view.overlays.add(meMarker)
                // Following pauses while a pinch is in progress, so it doesn't fight the gesture.
                if (follow && !pinch.active) {
                    // The offsets are fractions of the view size. For example, width 1080 with
                    // followOffsetX 0.25 shifts the centre by 270 px.
                    view.setMapCenterOffset((view.width * followOffsetX).toInt(), (view.height * followOffsetY).toInt())
                    // Zooms to 17 only when zoomed out below 15 and radarSaved is null. A closer
                    // zoom chosen by the user is kept.
                    if (view.zoomLevelDouble < 15.0 && radarSaved.value == null) view.controller.setZoom(17.0)
                    view.controller.animateTo(GeoPoint(myFix.lat, myFix.lng))
                } else if (view.mapOrientation != 0f) {
                    view.mapOrientation = 0f
                }
            }
            view.invalidate()
        })
    }
}
