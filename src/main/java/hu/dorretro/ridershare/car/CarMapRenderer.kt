/*
 * Renders a live osmdroid map onto the car template's surface. When the host supplies a surface, a
 * VirtualDisplay and a Presentation host a MapView, and redraw rebuilds every overlay from the
 * repository and navigator state. Two lifecycle-bound collectors trigger redraw. One reacts to
 * rider, POI, navigation, own-fix and map-setting changes, fetching missing avatars first. The
 * other reacts to device position updates, which serve as a fallback fix. Gesture callbacks pan
 * and zoom the map, and panning turns off follow until recenter. release tears everything down
 * before each new surface and when the surface is destroyed.
 */
package hu.dorretro.ridershare.car

import android.app.Presentation
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay

import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import hu.dorretro.ridershare.location.myPositionUpdates
import hu.dorretro.ridershare.map.MapSources
import hu.dorretro.ridershare.map.OfflineMaps
import hu.dorretro.ridershare.map.SatelliteSource
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.ui.IconCache
import hu.dorretro.ridershare.ui.applyNight
import hu.dorretro.ridershare.ui.footLine
import hu.dorretro.ridershare.ui.formatAgo
import hu.dorretro.ridershare.ui.formatSpeed

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/**
 * Paints the live map onto the car screen by hosting an osmdroid MapView on a VirtualDisplay
 * backed by the template's surface.
 */
class CarMapRenderer(private val carContext: CarContext, private val owner: LifecycleOwner) : SurfaceCallback {

    /**
     * Set in onSurfaceAvailable and cleared in release; redraw returns early while mapView or
     * icons is null.
     */
    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private var mapView: MapView? = null
    private var icons: IconCache? = null
    private var labelsProvider: MapTileProviderBasic? = null
    private var labels: TilesOverlay? = null
    /**
     * Last area reported by the host; it is used to centre the own position and is read lazily by
     * the badge and banner overlays.
     */
    private var visibleArea: Rect? = null
    /**
     * Latest device position; redraw uses it only when repo.myFix is null.
     */
    private var ownFix: Fix? = null

    private val repo = carContext.repository
    private val navigator = carContext.navigator
    /**
     * Avatar bitmaps keyed by URL; entries are added by the first collector and read when rider
     * icons are built.
     */
    private val avatars = HashMap<String, Bitmap>()

    /** true = keep the map centred on (and, while navigating, turned to) our position; panning unhooks it. */
    var follow = true
        private set

    /**
     * Redraws at once so the map snaps back to the current position.
     */
    fun recenter() { follow = true; redraw() }

    init {
        // Registers for the surface and gesture callbacks below.
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(this)
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only the emission matters: the combined values are discarded, and the collector
                // reads each flow's current value. combine emits only after every source has
                // emitted once, so nothing redraws until then.
                combine(
                    repo.locations, repo.pois, navigator.state, repo.myFix,
                    combine(
                        combine(repo.satellite, repo.topo) { s, t -> s to t },
                        repo.offlineOnly, OfflineMaps.version, repo.night, CarBanner.message
                    ) { st, off, version, night, banner ->
                        listOf(st, off, version, night, banner)
                    },
                ) { _, _, _, _, _ -> Unit }.collect {
                    // Fetch avatars not yet cached before repainting.
                    repo.locations.value.mapNotNull { it.avatarUrl }
                        .filter { it !in avatars }
                        .forEach { url -> repo.avatars.get(url)?.let { avatars[url] = it } }
                    // Runs after the avatar fetch so rider icons pick up newly cached bitmaps.
                    redraw()
                }
            }
        }
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // When repo.myFix is set, redraw ignores ownFix, so a repaint is triggered only in
                // the fallback case.
                myPositionUpdates(carContext).collect { fix -> ownFix = fix; if (repo.myFix.value == null) redraw() }
            }
        }
    }

    override fun onSurfaceAvailable(container: SurfaceContainer) {
        val surface = container.surface ?: return
        // Tears down any previous display and map so a repeated call does not leave them behind.
        release()
        val dm = carContext.getSystemService(DisplayManager::class.java)!!
        val vd = dm.createVirtualDisplay(
            "RiderShareMap", container.width, container.height, container.dpi,
            surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
        )
        display = vd
        // Views built from the presentation's context take the virtual display's metrics, so the
        // map and icons match the car screen's dpi.
        val pres = Presentation(carContext, vd.display)
        val ctx = pres.context
        val map = MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(false)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            // Initial view, used until follow centres on a fix.
            controller.setZoom(15.0)
            controller.setCenter(GeoPoint(47.1600, 19.5000))
        }
        mapView = map
        icons = IconCache(ctx)
        // Label tiles laid over the satellite imagery.
        val provider = MapTileProviderBasic(ctx, SatelliteSource.LABELS)
        labelsProvider = provider
        labels = TilesOverlay(provider, ctx).apply {
            // Zero colours keep unloaded label tiles transparent over the imagery.
            setLoadingBackgroundColor(0)
            setLoadingLineColor(0)
        }
        pres.setContentView(map)
        pres.show()
        presentation = pres
        redraw()
    }

    /**
     * Redraws so the centre offset and the screen overlays follow the new area.
     */
    override fun onVisibleAreaChanged(visibleArea: Rect) { this.visibleArea = visibleArea; redraw() }
    override fun onStableAreaChanged(stableArea: Rect) {}
    override fun onSurfaceDestroyed(container: SurfaceContainer) { release() }

    // Gesture-driven pan/zoom. Dragging unhooks auto-follow.
    override fun onScroll(distanceX: Float, distanceY: Float) {
        follow = false
        mapView?.scrollBy(distanceX.toInt(), distanceY.toInt())
    }
    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        val map = mapView ?: return
        // Turns the scale factor into zoom levels via log2, so 2.0 adds one level and 0.5 removes
        // one. Unlike zoomBy, the result is not clamped.
        map.controller.setZoom(map.zoomLevelDouble + kotlin.math.ln(scaleFactor.toDouble()) / kotlin.math.ln(2.0))
    }

    fun zoomBy(delta: Double) {
        val map = mapView ?: return
        // Clamped to 4–19; for example, 18.5 + 1.0 gives 19.0.
        map.controller.setZoom((map.zoomLevelDouble + delta).coerceIn(4.0, 19.0))
    }

    private fun release() {
        // The presentation is dismissed before its map and display are released.
        presentation?.dismiss(); presentation = null
        // The labels leave with the map; when satellite mode had them off the map, they are detached here.
        labels?.takeIf { mapView?.overlays?.contains(it) != true }?.onDetach(mapView)
        mapView?.onDetach(); mapView = null
        display?.release(); display = null
    }

    private fun redraw() {
        val map = mapView ?: return
        val ic = icons ?: return
        val nav = navigator.state.value
        val me = repo.myFix.value ?: ownFix
        // Tile source from the repository settings.
        val satellite = repo.satellite.value
        val offline = repo.offlineOnly.value
        MapSources.apply(
            map, carContext, satellite, offline, repo.topo.value, repo.trails.value
        )
        labelsProvider?.setUseDataConnection(!offline)
        applyNight(map, repo.night.value, satellite)
        // Overlays are rebuilt from scratch on each redraw. Adding the labels first keeps them
        // beneath every other overlay.
        map.overlays.clear()
        if (satellite) labels?.let { map.overlays.add(it) }

        // Each geometry entry is read as [lat, lng]; a route with fewer than two points draws no
        // line.
        nav.route?.geometry?.takeIf { it.size > 1 }?.let { g ->
            map.overlays.add(Polyline(map).apply {
                setPoints(g.map { GeoPoint(it[0], it[1]) })
                // ARGB colour: a mostly opaque blue.
                outlinePaint.color = 0xE61565C0.toInt(); outlinePaint.strokeWidth = 20f
                outlinePaint.strokeCap = Paint.Cap.ROUND
            })
        }
        // Planned foot legs of the route.
        nav.route?.footSegments?.forEach { seg -> map.overlays.add(footLine(map, seg)) }
        // POIs, drawn under the riders.
        repo.pois.value.forEach { p ->
            map.overlays.add(Marker(map).apply {
                position = GeoPoint(p.lat, p.lng)
                icon = ic.poi(p.category); setAnchor(0.5f, 0.5f); title = p.name
            })
        }
        val myId = repo.user.value?.id
        // With no signed-in user id, every location counts as another rider.
        val others = repo.locations.value.filter { myId == null || it.userId != myId }
        others.forEach { l ->
            map.overlays.add(Marker(map).apply {
                position = GeoPoint(l.lat, l.lng)
                icon = ic.rider(l.name, l.color, l.avatarUrl?.let { avatars[it] })
                setAnchor(0.5f, 0.5f); title = l.name
                snippet = listOfNotNull(formatSpeed(l), formatAgo(l.updatedAt)).joinToString(" · ")
            })
        }
        // Badge with the number of other riders.
        val hidden = repo.locations.value.count { myId == null || it.userId != myId }
        // The lambda lets the badge read the visible area at draw time rather than now.
        if (hidden > 0) map.overlays.add(CountBadge("👥 $hidden", { visibleArea }))
        // Banner message, if one is active.
        CarBanner.message.value?.let { map.overlays.add(BannerOverlay(it, { visibleArea })) }

        // The own marker is added last so it draws on top; clearing infoWindow stops a tap from
        // opening a popup.
        if (me != null) {
            map.overlays.add(Marker(map).apply {
                position = GeoPoint(me.lat, me.lng); icon = ic.me(); setAnchor(0.5f, 0.5f)
                infoWindow = null
            })
            if (follow) {
                // Shifts the centre to the middle of the visible area. For example, on an
                // 800-px-wide surface with a visible area spanning x 200–800, centerX is 500, so
                // the offset is 500 − 400 = 100.
                visibleArea?.let { map.setMapCenterOffset(it.centerX() - map.width / 2, it.centerY() - map.height / 2) }
                map.controller.setCenter(GeoPoint(me.lat, me.lng))
                // Turning the map heading-up needs both active navigation and speed above 1.5; a
                // missing speed counts as 0. A negated heading puts the direction of travel at the
                // top, and a missing heading leaves north up.
                val moving = (me.speed ?: 0.0) > 1.5
                map.setMapOrientation(if (nav.active && moving) me.heading?.let { -it.toFloat() } ?: 0f else 0f)
            }
        }
        // Forces a repaint with the rebuilt overlays.
        map.invalidate()
    }
}
