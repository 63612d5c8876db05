package hu.dorretro.ridershare.dash

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.map.MapSources
import hu.dorretro.ridershare.map.OfflineMaps
import hu.dorretro.ridershare.nav.HeadingTracker
import hu.dorretro.ridershare.nav.Maneuvers
import hu.dorretro.ridershare.ui.IconCache
import hu.dorretro.ridershare.ui.applyNight
import hu.dorretro.ridershare.ui.footLine
import hu.dorretro.ridershare.ui.formatDistance
import hu.dorretro.ridershare.ui.formatDuration
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

/**
 * Map UI shown on a secondary display via a Presentation: the map with own position,
 * riders, tour and route overlays, the guidance card, messages and a tap-to-navigate
 * prompt. Insets and touch handling come from DashProfile.
 */
class DashPresentation(
	outer: Context,
	display: Display,
	private val scope: CoroutineScope,
	private val ownFix: StateFlow<Fix?>,
) : Presentation(outer, display, android.R.style.Theme_Material_NoActionBar_Fullscreen) {
	internal val repo = outer.repository
	private val navigator = outer.navigator
	private val handler = Handler(Looper.getMainLooper())
	private val jobs = mutableListOf<Job>()

	private lateinit var map: MapView
	private lateinit var icons: IconCache
	private lateinit var navCard: LinearLayout
	private lateinit var navIcon: ImageView
	private lateinit var navDistance: TextView
	private lateinit var navText: TextView
	private lateinit var navAfter: TextView
	private lateinit var clockText: TextView
	internal lateinit var messageBox: LinearLayout
	internal lateinit var messageText: TextView
	internal lateinit var reactButtons: LinearLayout
	private lateinit var askCard: LinearLayout
	private lateinit var askText: TextView
	private lateinit var flashText: TextView
	private lateinit var etaText: TextView
	private lateinit var topText: TextView
	internal lateinit var nightButton: TextView
	private lateinit var hintText: TextView
	private lateinit var buttons: LinearLayout
	private lateinit var root: FrameLayout

	internal var touchEnabled = false
	private var follow = true
	private var overviewUntil = 0L
	private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

	// Smoothed display position and eased on-screen rotation of the own-position arrow.
	private var shownLat = Double.NaN
	private var shownLng = 0.0
	private var shownBearing = 0f
	private val headingTracker = HeadingTracker()

	// Cached static overlay layer (tour route, POIs, guidance, waypoint markers), rebuilt
	// only when one of its inputs changes. Dynamic markers (riders, own position) are
	// applied on top every pass.
	private var staticKey: Any? = null
	private var staticLayer = emptyList<Overlay>()

	// Tap-to-navigate prompt ("go here?").
	private var askTarget: Waypoint? = null
	private var askMarker: Marker? = null
	private var askUntil = 0L

	// Message currently shown in the message box, for the reaction buttons. Cleared
	// whenever the box hides.
	internal var shownMessage: Message? = null
	internal var messageUntil = 0L

	// Touch tracking: a single-finger pan drops the car-follow; short, still single
	// taps open the navigation prompt.
	private var multiTouch = false
	private var downTime = 0L
	private var downX = 0f
	private var downY = 0f

	/** Rider photo bitmaps, keyed by their avatarUrl. */
	private val avatars = HashMap<String, Bitmap?>()

	// Frame loop: animate() every 50 ms while the map exists.
	private val frame: Runnable = object : Runnable {
		override fun run() {
			// Frames before onCreate do nothing. The loop ends only when onStop removes the
			// callback.
			if (!::map.isInitialized) return
			val start = SystemClock.uptimeMillis()
			animate()
			// The next pass is timed from the start of this one, so the run time of animate() does
			// not stretch the 50 ms period. A pass that overruns makes the next one due at once.
			handler.postAtTime(this, start + 50L)
		}
	}
	private val hideFlash = Runnable { if (::flashText.isInitialized) flashText.visibility = View.GONE }

	private fun Number.dp() = TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics
	).roundToInt()

	private fun pill(color: Int, radiusDp: Float) = GradientDrawable().apply {
		setColor(color)
		cornerRadius = radiusDp.dp().toFloat()
	}

	private fun text(sp: Float, bold: Boolean = false, color: Int = Color.WHITE) = TrTextView(context).apply {
		setTextColor(color)
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
		if (bold) paint.isFakeBoldText = true
		setShadowLayer(3f, 0f, 1f, 0x99000000.toInt())
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val ctx = context
		val widthPx = ctx.resources.displayMetrics.widthPixels
		icons = IconCache(ctx)

		map = MapView(ctx).apply {
			setMultiTouchControls(true)
			zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
			setTilesScaledToDpi(true)
			controller.setZoom(16.0)
			controller.setCenter(GeoPoint(47.16, 19.5))
			setOnTouchListener { _, ev ->
				when (ev.actionMasked) {
					MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; downTime = ev.eventTime; multiTouch = false }
					MotionEvent.ACTION_POINTER_DOWN -> multiTouch = true
					MotionEvent.ACTION_MOVE -> {
						// Pan threshold is 12 dp of single-finger movement. Once exceeded, follow
						// stays off until RECENTER, CYCLE_ZOOM, a confirmed prompt or an expired
						// overview.
						if (!multiTouch && (abs(ev.x - downX) > 12.dp() || abs(ev.y - downY) > 12.dp()))
							follow = false
					}
					MotionEvent.ACTION_UP -> {
						// A tap must be under 600 ms, single-finger, and within 14 dp of the down
						// point.
						val isTap = !multiTouch && ev.eventTime - downTime < 600 &&
							abs(ev.x - downX) < 14.dp() && abs(ev.y - downY) < 14.dp()
						if (isTap && touchEnabled) {
							// Coordinates captured now; the tap is handled after this event.
							val x = ev.x
							val y = ev.y
							// Posted, so the prompt opens after the map has finished handling this
							// UP event.
							handler.post { onTap(x, y) }
						}
					}
				}
				false // never consume: map gestures stay fully functional
			}
		}

		// Guidance chain at the top-left: direction icon + distance, then the current
		// manoeuvre, and "after that" when the next step is near.
		navIcon = ImageView(ctx).apply { setColorFilter(Color.WHITE) }
		navDistance = text(28f, bold = true)
		navText = text(16f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
		navAfter = text(12f, color = 0xFFBBF7D0.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
		navCard = LinearLayout(ctx).apply {
			orientation = LinearLayout.VERTICAL
			background = pill(0xE614532D.toInt(), 14f)
			setPadding(12.dp(), 8.dp(), 12.dp(), 8.dp())
			visibility = View.GONE
			addView(LinearLayout(ctx).apply {
				orientation = LinearLayout.HORIZONTAL
				gravity = Gravity.CENTER_VERTICAL
				addView(navIcon, LinearLayout.LayoutParams(44.dp(), 44.dp()).apply { marginEnd = 10.dp() })
				addView(navDistance)
			})
			addView(navText)
			addView(navAfter)
		}

		clockText = text(22f, bold = true).apply {
			background = pill(0xE6202124.toInt(), 18f)
			setPadding(12.dp(), 4.dp(), 12.dp(), 4.dp())
		}

		messageText = text(17f, bold = true).apply {
			maxLines = 3
			ellipsize = TextUtils.TruncateAt.END
		}
		// Reaction buttons for the shown message, hidden until a message is shown. Each
		// sends a 👍/👎 reply quoting the original message. See shownMessage.
		fun roundButton(label: String, onClick: () -> Unit) = TrTextView(context).apply {
			text = label
			gravity = Gravity.CENTER
			setTextColor(Color.WHITE)
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
			background = GradientDrawable().apply {
				shape = GradientDrawable.OVAL; setColor(0xE6202124.toInt())
			}
			setOnClickListener { onClick() }
		}
		reactButtons = LinearLayout(ctx).apply {
			orientation = LinearLayout.HORIZONTAL
			visibility = View.GONE
			for ((label, up) in listOf("👍" to true, "👎" to false))
				addView(roundButton(label) { react(up) }, LinearLayout.LayoutParams(48.dp(), 48.dp()).apply { marginStart = 8.dp() })
		}
		messageBox = LinearLayout(ctx).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			background = pill(0xF01565C0.toInt(), 16f)
			setPadding(14.dp(), 8.dp(), 10.dp(), 8.dp())
			// Swallows clicks so the map doesn't get a tap through the message box.
			isClickable = true
			visibility = View.GONE
			addView(messageText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
			addView(reactButtons)
		}

		// "Navigáljunk ide?" confirmation card for the tapped position/POI.
		fun pillButton(label: String, fill: Int, onClick: () -> Unit) = TrTextView(context).apply {
			text = label
			gravity = Gravity.CENTER
			setTextColor(Color.WHITE)
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
			paint.isFakeBoldText = true
			background = pill(fill, 26f)
			setPadding(18.dp(), 0, 18.dp(), 0)
			setOnClickListener { onClick() }
		}
		askText = text(18f, bold = true).apply {
			maxLines = 3
			ellipsize = TextUtils.TruncateAt.END
			gravity = Gravity.CENTER
		}
		askCard = LinearLayout(ctx).apply {
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.CENTER_HORIZONTAL
			background = pill(0xF0202124.toInt(), 18f)
			setPadding(16.dp(), 12.dp(), 16.dp(), 12.dp())
			// Swallows clicks so the map doesn't get a tap through the card.
			isClickable = true
			visibility = View.GONE
			addView(askText)
			addView(LinearLayout(ctx).apply {
				orientation = LinearLayout.HORIZONTAL
				gravity = Gravity.CENTER
				addView(pillButton("🧭 Igen, navigálj", 0xFF2E7D32.toInt()) { confirmAsk() },
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 52.dp()).apply { marginEnd = 12.dp() })
				addView(pillButton("✖ Mégse", 0xFF616161.toInt()) { hideAsk() },
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 52.dp()))
			}, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 10.dp() })
		}

		etaText = text(15f, bold = true).apply {
			background = pill(0xE6202124.toInt(), 18f)
			setPadding(12.dp(), 6.dp(), 12.dp(), 6.dp())
			maxLines = 1
			visibility = View.GONE
		}

		topText = text(14f, bold = true).apply {
			background = pill(0xCC202124.toInt(), 16f)
			setPadding(10.dp(), 4.dp(), 10.dp(), 4.dp())
		}

		flashText = text(18f, bold = true).apply {
			background = pill(0xE6202124.toInt(), 16f)
			setPadding(14.dp(), 4.dp(), 14.dp(), 4.dp())
			visibility = View.GONE
		}

		// Hint while there is no GPS position yet: drawn over the map, hidden once a fix arrives.
		hintText = text(16f, bold = true).apply {
			background = pill(0xCC202124.toInt(), 16f)
			setPadding(14.dp(), 8.dp(), 14.dp(), 8.dp())
			text = "GPS jel keresése…"
		}

		nightButton = roundButton("🌙") {
			// Toggled from the current value. The flash shows at once, before setNight finishes.
			val night = !repo.night.value
			scope.launch { NightUpdate(this@DashPresentation, night)() }
			flash(if (night) "🌙 Éjszakai mód" else "☀ Nappali mód")
		}
		fun iconButton(res: Int, cmd: DashCommand) = ImageView(context).apply {
			setImageResource(res)
			setColorFilter(Color.WHITE)
			background = GradientDrawable().apply {
				shape = GradientDrawable.OVAL; setColor(0xE6202124.toInt())
			}
			setPadding(10.dp(), 10.dp(), 10.dp(), 10.dp())
			setOnClickListener { command(cmd) }
		}
		buttons = LinearLayout(ctx).apply {
			orientation = LinearLayout.VERTICAL
			visibility = View.GONE
			addView(iconButton(R.drawable.ic_zoom_in, DashCommand.ZOOM_IN), LinearLayout.LayoutParams(52.dp(), 52.dp()).apply { bottomMargin = 10.dp() })
			addView(iconButton(R.drawable.ic_zoom_out, DashCommand.ZOOM_OUT), LinearLayout.LayoutParams(52.dp(), 52.dp()).apply { bottomMargin = 10.dp() })
			addView(iconButton(R.drawable.ic_recenter, DashCommand.RECENTER), LinearLayout.LayoutParams(52.dp(), 52.dp()).apply { bottomMargin = 10.dp() })
			addView(nightButton, LinearLayout.LayoutParams(52.dp(), 52.dp()))
		}

		val m = 8.dp()
		root = FrameLayout(ctx).apply {
			setBackgroundColor(Color.BLACK)
			addView(map, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
			// Widths are fractions of the display width read at creation.
			addView(navCard, FrameLayout.LayoutParams((widthPx * 0.55f).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(m, m, m, m) })
			addView(topText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { setMargins(m, m, m, m) })
			addView(clockText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply { setMargins(m, m, m, m) })
			// The raised bottom margin leaves the bottom-centre spot beneath for the flash pill.
			addView(messageBox, FrameLayout.LayoutParams((widthPx * 0.8f).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { setMargins(m, m, m, 56.dp()) })
			addView(askCard, FrameLayout.LayoutParams((widthPx * 0.6f).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
			addView(etaText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply { setMargins(m, m, m, m) })
			addView(hintText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
			addView(flashText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { setMargins(m, m, m, m) })
			addView(buttons, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END).apply { setMargins(m, m, m, m) })
		}
		setContentView(root)

		jobs += scope.launch {
			combine(
				combine(repo.satellite, repo.topo, repo.trails, repo.offlineOnly, repo.night) { a, b, c, d, e -> listOf(a, b, c, d, e) },
				OfflineMaps.version
			) { a, b -> a to b }.collect { NightButtonUpdater(this@DashPresentation).emit(Unit); updateTexts() }
		}
		jobs += scope.launch {
			combine(
				combine(repo.locations, repo.tours, repo.pois, repo.mapTourId, repo.navTourId) { a, b, c, d, e -> listOf(a, b, c, d, e) },
				navigator.state.map { it.loading || it.arrived || it.nextStep != null || it.distanceToStep < 0 }.distinctUntilChanged(),
				combine(repo.myFix, ownFix) { theirs, own -> if (theirs == null || (own != null && own.time > theirs.time)) own else theirs }
					.distinctUntilChanged()
			) { a, b, c -> Triple(a, b, c) }.collect {
				// Warm the avatar cache for any new photo URLs before the redraw.
				for (r in repo.locations.value) {
					val u = r.avatarUrl ?: continue
					if (!avatars.containsKey(u)) {
						avatars[u] = null
						// This runs in the collecting coroutine's scope, so onStop's cancel also
						// stops pending loads. The null placeholder stops a second fetch while one
						// is in flight. A load that fails or returns null leaves null, and the URL
						// is not requested again.
						launch {
							val bmp = runCatching {
								val bytes = repo.avatarBytes(u) ?: return@runCatching null
								BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
							}.getOrNull()
							avatars[u] = bmp
							redrawMap()
						}
					}
				}
				redrawMap()
				updateTexts()
			}
		}
		// A message from someone else is shown for a time by its length, with reactions where they can be sent.
		jobs += scope.launch { repo.incoming.collect(DashMessageCollector(this@DashPresentation)) }
		jobs += scope.launch {
			combine(navigator.state, repo.myFix, ownFix) { a, b, c -> Triple(a, b, c) }.collect {
				redrawMap()
				updateTexts()
			}
		}

		// Polling every 2.5 s: group data on every 12th tick, locations otherwise, then messages.
		jobs += scope.launch {
			var n = 0
			while (isActive) {
				// Separate runCatching blocks, so a failed refresh neither skips the message
				// refresh nor ends the loop. The first tick (n = 0) loads group data, then every
				// 12th tick does, which is every 30 s.
				runCatching {
					if (n % 12 == 0) repo.refreshGroupData() else repo.refreshLocations()
				}
				runCatching { repo.refreshMessages() }
				n++
				delay(2500)
			}
		}

		handler.post(frame)
		jobs += scope.launch {
			while (isActive) {
				delay(1000)
				val now = System.currentTimeMillis()
				// 0 means no overview is active. An expired overview returns to following on this
				// 1 s tick, so it can end up to about a second late.
				if (overviewUntil in 1..<now) {
					overviewUntil = 0
					follow = true
					redrawMap()
				}
				updateTexts()
				root.invalidate()
				map.invalidate()
			}
		}
	}

	override fun onStop() {
		handler.removeCallbacks(frame)
		jobs.forEach { it.cancel() }
		jobs.clear()
		// Also drops a pending flash hide, tap handling and deferred setProfile calls.
		handler.removeCallbacksAndMessages(null)
		// If onCreate never ran, the uninitialised map throws here, and runCatching absorbs it.
		runCatching { map.onDetach() }
		super.onStop()
	}

	/** Apply the profile (insets + touch); deferred until the layout exists. */
	fun setProfile(p: DashProfile) {
		// Before onCreate, the call re-posts itself to the main looper until the layout exists.
		if (!::root.isInitialized) { handler.post { setProfile(p) }; return }
		root.setPadding(p.insetLeft, p.insetTop, p.insetRight, p.insetBottom)
		touchEnabled = p.touch
		buttons.visibility = if (p.touch) View.VISIBLE else View.GONE
	}

	fun command(cmd: DashCommand) {
		if (!::map.isInitialized) return
		when (cmd) {
			// Zoom is kept within 4–19, the same bounds the flash text reports as Minimum and
			// Maximum.
			DashCommand.ZOOM_IN -> map.controller.setZoom((map.zoomLevelDouble + 1).coerceAtMost(19.0))
			DashCommand.ZOOM_OUT -> map.controller.setZoom((map.zoomLevelDouble - 1).coerceAtLeast(4.0))
			DashCommand.RECENTER -> { follow = true; overviewUntil = 0; redrawMap() }
			DashCommand.OVERVIEW -> if (overviewUntil > 0) command(DashCommand.RECENTER) else overview()
			// Zoom ladder while following: 17 → 15 → 13 → 17; in free view or overview it
			// jumps back to following at 17.
			DashCommand.CYCLE_ZOOM -> {
				val z = map.zoomLevelDouble
				val target = when {
					// Thresholds sit between the rungs, so a fractional zoom after a pinch lands
					// on the next lower rung. For example, 16.2 goes to 13.
					!follow || overviewUntil > 0 -> 17.0
					z > 16.5 -> 15.0
					z > 14.5 -> 13.0
					else -> 17.0
				}
				follow = true
				overviewUntil = 0
				map.controller.setZoom(target)
				redrawMap()
			}
		}
		// Reads the zoom after setZoom above. For OVERVIEW, overviewUntil > 0 means an overview
		// has just opened. If overview() found too few points, this shows the own-position text.
		flash(when (cmd) {
			DashCommand.ZOOM_IN, DashCommand.ZOOM_OUT, DashCommand.CYCLE_ZOOM ->
				map.zoomLevelDouble.roundToInt().let { l ->
					if (l >= 19) "🔍 Maximum" else if (l <= 4) "🔍 Minimum" else "🔍 $l"
				}
			DashCommand.OVERVIEW -> if (overviewUntil > 0) "🗺 Áttekintés" else "◎ Saját pozíció"
			DashCommand.RECENTER -> "◎ Saját pozíció"
		})
	}

	/**
	 * Map tap → the "Navigáljunk ide?" prompt: a tap within about 36 dp of a POI targets
	 * the nearest such POI; anywhere else targets the tapped coordinates.
	 */
	private fun onTap(x: Float, y: Float) {
		if (!::map.isInitialized) return
		val proj = map.projection
		val at = proj.fromPixels(x.toInt(), y.toInt()) as? GeoPoint ?: return
		// Reach is the ground distance covered by 36 dp to the right of the tap, so the POI radius
		// in metres follows the current zoom.
		val edge = proj.fromPixels((x + 36.dp()).toInt(), y.toInt()) as? GeoPoint ?: return
		val reach = at.distanceToAsDouble(edge)
		// Nearest POI within the reach radius, if any.
		val hit = repo.pois.value
			.map { it to at.distanceToAsDouble(GeoPoint(it.lat, it.lng)) }
			.filter { it.second <= reach }.minByOrNull { it.second }?.first
		val target = hit?.let { Waypoint(it.lat, it.lng, it.name) }
			?: Waypoint(at.latitude, at.longitude, "Kijelölt pont")
		askTarget = target
		// A waypoint marker for coordinate targets — POIs already have their own marker.
		askMarker = if (hit != null) null else Marker(map).apply {
			position = GeoPoint(target.lat, target.lng)
			icon = icons.waypoint(1)
			setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
			setInfoWindow(null)
			setOnMarkerClickListener { _, _ -> true }
		}
		val dist = currentFix()?.let {
			formatDistance(GeoPoint(it.lat, it.lng).distanceToAsDouble(GeoPoint(target.lat, target.lng)))
		}
		val where = if (hit != null) "📍 ${hit.name}" else "a kijelölt pontra"
		askText.text = "🧭 Navigáljunk ide?\n$where${dist?.let { " · $it" } ?: ""}"
		askCard.visibility = View.VISIBLE
		// Hidden after 15 s by updateTexts() on the 1 s tick.
		askUntil = System.currentTimeMillis() + 15_000
		redrawMap()
	}

	/** "Igen, navigálj": start guidance to the asked point, reusing the current vehicle. */
	private fun confirmAsk() {
		val t = askTarget
		// The target is read first because hideAsk() clears it.
		hideAsk()
		if (t == null) return
		// A blank vehicle mode falls back to "bike".
		val err = navigator.start(listOf(t), t.name, navigator.state.value.mode.ifBlank { "bike" })
		if (err != null) flash("⚠ $err") else flash("🧭 Navigáció: ${t.name}")
		follow = true
		overviewUntil = 0
	}

	private fun hideAsk() {
		askUntil = 0
		askTarget = null
		if (::askCard.isInitialized) askCard.visibility = View.GONE
		if (askMarker != null) {
			askMarker = null
			redrawMap()
		}
	}

	/**
	 * 👍/👎 on the shown message: hides the box and sends a reaction that quotes the
	 * first 40 characters of the original, together with its sender's id.
	 */
	private fun react(up: Boolean) {
		val m = shownMessage ?: return
		shownMessage = null
		messageUntil = 0
		messageBox.visibility = View.GONE
		// A 50-character text becomes its first 40 characters plus "…".
		val quote = m.text.take(40) + if (m.text.length > 40) "…" else ""
		val text = (if (up) "👍" else "👎") + " „" + quote + "”"
		scope.launch {
			runCatching { repo.sendMessage(text, m.fromUserId) }
				.onSuccess { flash(if (up) "👍 Elküldve: ${m.fromName}" else "👎 Elküldve: ${m.fromName}") }
				.onFailure { flash("⚠ ${it.message ?: "Nem sikerült elküldeni"}") }
		}
	}

	private fun flash(s: String) {
		if (!::flashText.isInitialized) return
		flashText.text = s
		flashText.visibility = View.VISIBLE
		// Removing the pending hide first gives each flash its full 1.5 s.
		handler.removeCallbacks(hideFlash)
		handler.postDelayed(hideFlash, 1_500)
	}

	/** Fit the current route — or the whole group — into the view (auto-dismisses). */
	private fun overview() {
		val me = currentFix()
		val points = mutableListOf<GeoPoint>()
		// Geometry entries are [lat, lng]; shorter entries are skipped.
		navigator.state.value.route?.geometry?.forEach { if (it.size >= 2) points.add(GeoPoint(it[0], it[1])) }
		if (points.isEmpty()) {
			val mine = repo.user.value?.id
			repo.locations.value.filter { mine == null || it.userId != mine }
				.forEach { points.add(GeoPoint(it.lat, it.lng)) }
		}
		if (me != null) points.add(GeoPoint(me.lat, me.lng))
		// A bounding box needs at least two points, so the own position alone opens no overview.
		if (points.size < 2) return
		follow = false
		overviewUntil = System.currentTimeMillis() + 20_000
		// Orientation and centre offset are reset so the box fits north-up and centred. follow =
		// false stops animate() from rotating and recentring it again.
		map.setMapOrientation(0f)
		map.setMapCenterOffset(0, 0)
		runCatching { map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 40.dp()) }
	}

	/** Own position: the newer of the repository's fix and ownFix. */
	private fun currentFix(): Fix? {
		val car = repo.myFix.value
		val own = ownFix.value
		return if (car == null || own != null && car.time < own.time) own else car
	}

	/** Map tiles from the effective options (called on every relevant change). */
	internal fun applyTiles() {
		if (!::map.isInitialized) return
		val satellite = repo.satellite.value
		MapSources.apply(map, context, satellite, repo.offlineOnly.value, repo.topo.value, repo.trails.value)
		applyNight(map, repo.night.value, satellite)
		map.invalidate()
	}

	// One animation pass (every 50 ms): dead-reckoning along heading + speed from the
	// last fix, an eased blend of the shown position toward that estimate, and a
	// wrap-aware eased rotation. Tiles rotate via map orientation while following, the
	// arrow via its own rotation.
	private fun animate() {
		val fix = currentFix() ?: return
		// Below 1.5 m/s, or without a heading, the target is the raw fix with no projection.
		val moving = (fix.speed ?: 0.0) > 1.5 && fix.heading != null
		var targetLat = fix.lat
		var targetLng = fix.lng
		if (moving) {
			// Clamped to 0–2 s, so a stale fix is projected at most 2 s ahead, and a fix stamped
			// later than the wall clock is not projected at all. For example, 10 m/s with 1.5 s
			// elapsed gives 15 m.
			val elapsed = ((System.currentTimeMillis() - fix.time).coerceIn(0L, 2_000L)) / 1000.0
			val distance = (fix.speed ?: 0.0) * elapsed
			// moving is only true when heading is non-null.
			val heading = Math.toRadians(fix.heading!!)
			// One degree of latitude is about 111,320 m. A degree of longitude shrinks by
			// cos(latitude): at 47.5° that is about 75,200 m, so 15 m due east moves the longitude
			// by about 0.0002°.
			targetLat += cos(heading) * distance / 111_320.0
			targetLng += sin(heading) * distance / (111_320.0 * cos(Math.toRadians(fix.lat)))
		}
		// A gap over 0.01° (about 1.1 km in latitude) snaps instead of easing, so a large
		// correction is not animated across the map. The first pass snaps too, because shownLat
		// starts as NaN.
		val jump = !shownLat.isNaN() && (abs(shownLat - targetLat) > 0.01 || abs(shownLng - targetLng) > 0.01)
		if (shownLat.isNaN() || jump) {
			shownLat = targetLat; shownLng = targetLng
		} else {
			// Each 50 ms pass closes 30% of the gap, leaving 0.7^n after n passes. After 10 passes
			// (0.5 s), about 3% of the gap remains.
			shownLat += (targetLat - shownLat) * 0.3
			shownLng += (targetLng - shownLng) * 0.3
		}
		headingTracker.update(fix)?.let { rawHeading ->
			val absolute = -rawHeading.toFloat()
			// Kotlin's % keeps the sign of the dividend, so the result lies in (-360, 360). The
			// two lines below fold it into [-180, 180] so the turn takes the short way. Shown 170°
			// with target -170° gives -340°, folded to +20°.
			var accompany = (absolute - shownBearing) % 360f
			if (accompany > 180f) accompany -= 360f
			if (accompany < -180f) accompany += 360f
			// Each pass closes 20% of the remaining angle. Both the map orientation and the arrow
			// rotation use this negated heading. When update() returns null, the bearing is held.
			shownBearing += accompany * 0.2f
		}
		// redrawMap replaces meMarker. Between redraws the same marker is moved here.
		meMarker?.position = GeoPoint(shownLat, shownLng)
		meMarker?.setRotation(shownBearing)
		if (follow) {
			map.setMapOrientation(shownBearing)
			// The arrow sits well below the centre while following: most of the screen
			// shows what's coming. 3/10 while navigating, 1/5 otherwise.
			val lower = if (navigator.state.value.active) map.height * 3 / 10 else map.height / 5
			map.setMapCenterOffset(0, lower)
			map.controller.setCenter(GeoPoint(shownLat, shownLng))
		}
		map.invalidate()
	}

	// Own-position arrow marker, moved and rotated in place every frame.
	private var meMarker: Marker? = null

	/** Redraw the map overlays; the static layer is rebuilt only when its inputs change. */
	private fun redrawMap() {
		if (!::map.isInitialized) return
		val nav = navigator.state.value
		val tour = repo.tours.value.firstOrNull { t ->
			val needed = nav.tourId ?: repo.navTourId.value ?: repo.mapTourId.value
			needed != null && t.id == needed
		}

		// Compared with equals against the previous key. The ask marker, riders and own arrow are
		// not part of it, so they are re-added on every pass.
		val staticKey = listOf(tour, repo.pois.value, nav.route)
		if (staticKey != this.staticKey) {
			this.staticKey = staticKey
			staticLayer = buildList {
				if (tour != null) {
					val route = tour.route
					// Without a calculated route the line shows the straight legs between
					// the waypoints.
					val line = route?.geometry?.filter { it.size >= 2 }?.map { GeoPoint(it[0], it[1]) }
						?: tour.waypoints.map { GeoPoint(it.lat, it.lng) }
					if (line.size > 1) add(Polyline(map).apply {
						setPoints(line)
						outlinePaint.color = 0xCC1F6FEB.toInt()
						outlinePaint.strokeWidth = 6f.dp().toFloat()
						outlinePaint.strokeCap = Paint.Cap.ROUND
					})
					route?.manualSegments?.forEach { seg ->
						add(Polyline(map).apply {
							setPoints(seg.map { GeoPoint(it[0], it[1]) })
							outlinePaint.color = 0xFFF57C00.toInt()
							outlinePaint.strokeWidth = 6f.dp().toFloat()
							outlinePaint.pathEffect = DashPathEffect(floatArrayOf(22f, 16f), 0f)
						})
					}
					route?.footSegments?.forEach { seg -> add(footLine(map, seg)) }
					tour.waypoints.forEachIndexed { i, w ->
						add(Marker(map).apply {
							position = GeoPoint(w.lat, w.lng)
							icon = icons.waypoint(i + 1)
							setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
							setInfoWindow(null)
						})
					}
				}
				repo.pois.value.forEach { poi ->
					add(Marker(map).apply {
						position = GeoPoint(poi.lat, poi.lng)
						icon = icons.poi(poi.category); setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
						setInfoWindow(null)
						// No info dialog: taps on POI markers are swallowed.
						setOnMarkerClickListener { _, _ -> true }
					})
				}
				nav.route?.geometry?.let { geom ->
					if (geom.size > 1) add(Polyline(map).apply {
						setPoints(geom.filter { it.size >= 2 }.map { GeoPoint(it[0], it[1]) })
						outlinePaint.color = 0xE61565C0.toInt()
						outlinePaint.strokeWidth = 7f.dp().toFloat()
						outlinePaint.strokeCap = Paint.Cap.ROUND
					})
				}
				nav.route?.footSegments?.forEach { seg -> add(footLine(map, seg)) }
			}
		}
		// Overlays draw in list order: static layer, ask marker, riders, then the own arrow on
		// top.
		map.overlays.clear()
		map.overlays.addAll(staticLayer)
		askMarker?.let { map.overlays.add(it) }
		// Dynamic: one marker per other rider, with their photo once loaded.
		val myId = repo.user.value?.id
		repo.locations.value.filter { myId == null || it.userId != myId }.forEach { r ->
			map.overlays.add(Marker(map).apply {
				position = GeoPoint(r.lat, r.lng)
				icon = icons.rider(r.name, r.color, r.avatarUrl?.let { avatars[it] })
				setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
				setInfoWindow(null)
				setOnMarkerClickListener { _, _ -> true }
			})
		}
		meMarker = currentFix()?.let { f ->
			Marker(map).apply {
				position = if (shownLat.isNaN()) GeoPoint(f.lat, f.lng) else GeoPoint(shownLat, shownLng)
				icon = icons.meArrow()
				setFlat(true)
				rotation = shownBearing
				setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
				setInfoWindow(null)
				map.overlays.add(this)
			}
		}
		// Places the fresh arrow and camera now instead of at the next frame, up to 50 ms later.
		animate()
		map.invalidate()
	}

	/** Live readouts: guidance chain, clock, group count, message box, pills. */
	private fun updateTexts() {
		if (!::root.isInitialized) return
		val nav = navigator.state.value
		hintText.visibility = if (currentFix() == null) View.VISIBLE else View.GONE
		clockText.text = timeFormat.format(Date())
		val now = System.currentTimeMillis()
		// 0 means no timed message. On expiry the box hides and the reactions lose their target.
		if (messageUntil in 1..<now) {
			messageUntil = 0; messageBox.visibility = View.GONE; shownMessage = null
		}
		if (askUntil in 1..<now) hideAsk()
		val mine = repo.user.value?.id
		val others = repo.locations.value.count { mine == null || it.userId != mine }
		topText.text = listOfNotNull(
			if (others > 0) "👥 $others" else null,
			if (!follow) "⊕ szabad nézet" else null
		).joinToString("  ")
		// Guidance chain: the manoeuvre now, and the one after it as a "then" line when
		// the current one is within 300 m.
		val step = nav.nextStep
		if (nav.active) {
			navCard.visibility = View.VISIBLE
			when {
				nav.loading -> {
					navIcon.visibility = View.GONE
					navDistance.text = ""
					navText.text = "Útvonal tervezése…"
					navAfter.visibility = View.GONE
				}
				nav.arrived -> {
					navIcon.visibility = View.VISIBLE
					navIcon.setImageResource(R.drawable.ic_mnv_arrive)
					navDistance.text = ""
					navText.text = "Megérkezett: ${nav.title}"
					navAfter.visibility = View.GONE
				}
				step != null -> {
					navIcon.visibility = View.VISIBLE
					navIcon.setImageResource(Maneuvers.icon(step))
					navDistance.text = formatDistance(nav.distanceToStep) ?: ""
					navText.text = Maneuvers.text(step)
					// The "then" line appears only when the current step is under 300 m away.
					val after = if (nav.distanceToStep < 300) nav.afterStep else null
					navAfter.visibility = if (after != null) View.VISIBLE else View.GONE
					after?.let { navAfter.text = "Utána: ${Maneuvers.text(it)}" }
				}
				else -> {
					navIcon.visibility = View.GONE
					navDistance.text = ""
					navText.text = nav.error ?: nav.title
					navAfter.visibility = View.GONE
				}
			}
			// Hidden while planning, on arrival, or with no remaining distance.
			if (!nav.loading && !nav.arrived && nav.remainingDistance > 0) {
				// ETA is local time plus the remaining seconds. For example, 14:50 plus 1,500 s
				// gives 15:15.
				val eta = LocalTime.now().plusSeconds(nav.remainingSeconds.toLong())
					.format(DateTimeFormatter.ofPattern("HH:mm"))
				etaText.text = listOfNotNull("🏁 $eta", formatDuration(nav.remainingSeconds),
					formatDistance(nav.remainingDistance)).joinToString(" · ")
				etaText.visibility = View.VISIBLE
			} else etaText.visibility = View.GONE
		} else {
			navCard.visibility = View.GONE
			etaText.visibility = View.GONE
		}
	}
}
