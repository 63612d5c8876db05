/*
 * Guides a rider along a route and speaks the maneuvers. start records the targets in the state
 * flow and launches plan, which asks the server API first. On a network error, plan falls back to
 * the mesh radio (with a straight line shown meanwhile), then to a saved tour route, then to the
 * offline router, and finally to a straight line. applyRoute stores whatever route it gets and
 * calls progress. From then on onFix, given each position, either replans or updates the next
 * steps, the remaining distance and time, and the spoken prompts. Speech goes through one lazily
 * built TextToSpeech engine, a pending queue and a transient audio-focus request. All coroutines
 * of this class run on the main dispatcher.
 */
package hu.dorretro.ridershare.nav

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.OfflineStore
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.location.LocationShareService
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Turn-by-turn guidance: plans a route to the targets (the server, else the mesh radio, else the
 * phone's own routers), follows the phone's fixes along it, tells the next maneuvers aloud and
 * plans again when the rider leaves the route.
 */
class Navigator(private val context: Context, internal val repo: RiderRepository) {
    /**
     * NavState() with its defaults means no guidance, which is the state that stop writes back.
     */
    internal val _state = MutableStateFlow(NavState())
    val state: StateFlow<NavState> = _state.asStateFlow()
    /** True while the route came over the mesh: no new plan is asked for when off it. */
    @Volatile var meshRouteActive = false

    /**
     * SupervisorJob keeps a failed plan or follow job from cancelling its siblings, including the
     * fix collector started in init; Main.immediate runs launched work at once when the caller is
     * already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the running plan so that start, startWithRoute, followLoop and stop can cancel it
     * before another plan runs.
     */
    private var planning: Job? = null
    private var following: Job? = null
    /**
     * Built only on first use, that is, the first time planning falls back from the server.
     */
    private val offline by lazy { OfflineRouter(context) }
    private var tts: TextToSpeech? = null
    /**
     * Turns true only in the engine's init callback; until then texts wait in pending, and flush
     * empties that queue.
     */
    private var ttsReady = false
    private val pending = ArrayDeque<String>()
    /**
     * Key of the last spoken maneuver prompt, so progress does not repeat the prompt on every fix;
     * start clears it.
     */
    private var spokenKey: String? = null
    /**
     * Wall-clock time of the last plan; onFix uses it to keep replans at least 20 s apart.
     */
    private var lastPlan = 0L

    /**
     * Transient focus that may duck, so other audio is lowered rather than stopped while a prompt
     * plays; speechEnded needs this same object to abandon the focus.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .build()

    init {
        // Runs for the whole life of the Navigator; nulls are dropped, so the collector only ever
        // sees real fixes.
        scope.launch { repo.myFix.filterNotNull().collect(FixCollector(this@Navigator)) }
    }

    /** Starts guidance to [targets]; an error text, or null once planning has started. */
    fun start(targets: List<Waypoint>, title: String, mode: String, tourId: Long? = null, style: String? = null,
              followUserId: Long? = null): String? {
        // A follow may start with no targets, because followLoop fills them in from the followed
        // rider's position.
        if (targets.isEmpty() && followUserId == null) return "Nincs cél"
        // Each failed precondition returns its own message and leaves the current guidance state
        // untouched.
        if (!LocationShareService.hasLocationPermission(context)) return "Engedélyezd a helyhozzáférést"
        if (!LocationShareService.start(context)) return "Nem sikerült elindítani a helymeghatározást"
        // Earlier jobs end before the fresh state is written, so an old plan cannot overwrite the
        // new route.
        planning?.cancel()
        following?.cancel()
        meshRouteActive = false
        spokenKey = null
        // loading stays true until applyRoute, or an error branch in plan, clears it.
        _state.value = NavState(active = true, title = title, tourId = tourId, mode = mode, style = style,
            targets = targets, loading = true, followUserId = followUserId)
        repo.navTourId.value = tourId
        // The plan runs in its own job, so start returns null at once.
        planning = scope.launch { plan(firstFix()) }
        if (followUserId != null) following = scope.launch { startFollowLoop() }
        return null
    }

    /** Starts guidance along a route that is already planned (one received over the mesh). */
    fun startWithRoute(route: Route, title: String): String? {
        // The route's last point becomes the only target, so arrival detection works as it does
        // for a planned route; an empty geometry is refused.
        val end = route.geometry.lastOrNull() ?: return "Üres útvonal"
        val error = start(listOf(Waypoint(end[0], end[1])), title, repo.navMode.value)
        if (error != null) return error
        // start has just launched a normal plan; it is cancelled here so that the given route is
        // applied instead of a server route.
        planning?.cancel()
        planning = scope.launch { applyRoute(route, firstFix()) }
        return null
    }

    fun stop() {
        planning?.cancel()
        following?.cancel()
        _state.value = NavState()
        meshRouteActive = false
        repo.navTourId.value = null
        // Queued and current speech are dropped, then speechEnded gives back audio focus once the
        // engine reports that it is not speaking.
        pending.clear()
        tts?.stop()
        speechEnded()
        // The location service keeps running while repo.sharing is on.
        if (!repo.sharing.value) LocationShareService.stop(context)
    }

    /** Plans from [from] to the targets that are left. */
    private suspend fun plan(from: Fix) {
        // The stamp is set before the request, so the 20 s gap in onFix counts from when planning
        // began.
        lastPlan = System.currentTimeMillis()
        val s = _state.value
        // The fix is the first point, followed by the targets still left; with no targets, only
        // the start point is sent.
        val points = listOf(Waypoint(from.lat, from.lng)) + s.targets
        val tour = repo.tours.value.firstOrNull { it.id == s.tourId }
        val route = try {
            // A successful server route is also saved under its tour, which is what savedNavRoute
            // returns later on the offline branch.
            repo.api.navigationRoute(points, s.mode, s.tourId, s.style).also { r -> tour?.let { repo.saveNavRoute(it, r) } }
        } catch (e: Exception) {
            // Only network failures fall back; any other error ends loading and shows that error's
            // message.
            if (!OfflineStore.isNetworkError(e)) {
                _state.update { it.copy(loading = false, error = e.message) }
                return
            }
            val mesh = repo.meshOut
            if (mesh != null && s.targets.isNotEmpty()) {
                // The mesh answer comes later; until then the rider is led in a straight line.
                applyRoute(offline.straight(points), from)
                // The mesh request is aimed at the last target; a null style falls back to the
                // repository's routeStyle.
                requestMeshRoute(mesh, points, s.mode, s.style ?: repo.routeStyle.value, s.targets.last())
                return
            }
            // With no routing pack on the phone, a tour unchanged since it was planned online goes on its saved route.
            tour?.takeIf { !RoutingPack.ready(context) }?.let { repo.savedNavRoute(it) }
                ?: runCatching { offline.route(points, s.mode, s.style) }.getOrElse { offline.straight(points) }
        }
        applyRoute(route, from)
    }

    fun applyRoute(route: Route, now: Fix) {
        // A route that arrives after stop is dropped.
        if (!_state.value.active) return
        _state.update { it.copy(route = route, loading = false, error = null) }
        progress(now)
    }

    suspend fun onFix(fix: Fix) {
        val s = _state.value
        // Nothing is followed until a route exists.
        if (!s.active || s.route == null) return
        val line = s.route.geometry
        val (off, _) = nearest(fix, line)
        // Off the route by over 60 m: plan again, at most every 20 s.
        if (off > 60 && !meshRouteActive && System.currentTimeMillis() - lastPlan > 20_000) {
            say("Újratervezés.")
            planning = scope.launch { plan(fix) }
            return
        }
        progress(fix)
    }

    /** Where the rider is on the route: the next maneuvers, what is left, arrival. */
    private fun progress(fix: Fix) {
        val s = _state.value
        val route = s.route ?: return
        val line = route.geometry
        // Position is the nearest vertex, not a projection onto a segment, so along jumps from
        // vertex to vertex.
        val (_, at) = nearest(fix, line)
        val along = alongTo(line, at)
        // total is the length of the whole polyline; it is 0 for a line of one point.
        val total = alongTo(line, line.lastIndex)
        // Each step is placed on the line at its nearest vertex, paired with its distance from the
        // start. This is recomputed on every fix, costing steps × points distance calls.
        val stepAlong = route.steps.map { st -> st to alongTo(line, nearest(Fix(st.lat, st.lng, null, null, null), line).second) }
        // A step counts as ahead only when it lies more than 5 m past the rider, so a maneuver
        // just passed does not stay next; the depart step is never announced.
        val ahead = stepAlong.filter { (st, a) -> a > along + 5 && st.type != "depart" }
        val next = ahead.firstOrNull()
        val remaining = (total - along).coerceAtLeast(0.0)
        val end = s.targets.lastOrNull()
        // Arrival is a straight-line distance under 30 m to the last target, not a distance along
        // the route, and it never fires while following a rider.
        val arrived = end != null && s.followUserId == null && distance(fix.lat, fix.lng, end.lat, end.lng) < 30
        // Time left scales the route duration by the share of distance left: 1200 s total on a 10
        // km line with 2.5 km left gives 1200 × 2500 / 10000 = 300 s.
        val seconds = route.duration?.let { d -> if (total > 0) d * remaining / total else 0.0 } ?: 0.0
        // With no step ahead, the distance to the step shows the distance remaining.
        _state.update {
            it.copy(nextStep = next?.first, afterStep = ahead.getOrNull(1)?.first,
                distanceToStep = next?.let { n -> n.second - along } ?: remaining,
                remainingDistance = remaining, remainingSeconds = seconds, arrived = arrived)
        }
        // s is the state from before this update, so the arrival text is said only on the fix that
        // first arrives.
        if (arrived && !s.arrived) say("Megérkeztél.")
        else if (next != null) {
            val d = next.second - along
            // Each maneuver is told once when it comes near, and once more right before it.
            val key = "${next.first.lat},${next.first.lng}:" + if (d < 60) "now" else if (d < 500) "near" else null
            if (d < 500 && key != spokenKey) {
                spokenKey = key
                say(Maneuvers.spoken(next.first, d))
            }
        }
    }

    /** Keeps the target on the followed rider while he moves. */
    suspend fun followLoop() {
        // Repeats every 10 s while guidance is active, and returns as soon as no rider is
        // followed.
        while (_state.value.active) {
            val id = _state.value.followUserId ?: return
            repo.refreshLocations()
            val rider = repo.locations.value.firstOrNull { it.userId == id }
            val last = _state.value.targets.lastOrNull()
            // The target moves only when the rider is more than 50 m from it, which limits
            // replans; a rider missing from the list keeps the old target.
            if (rider != null && (last == null || distance(last.lat, last.lng, rider.lat, rider.lng) > 50)) {
                _state.update { it.copy(targets = listOf(Waypoint(rider.lat, rider.lng, rider.name))) }
                // A replan needs a known own fix; the previous plan is cancelled first.
                repo.myFix.value?.let { fix -> planning?.cancel(); planning = scope.launch { plan(fix) } }
            }
            delay(10_000)
        }
    }

    /** Reads a chat message aloud while voice guidance is on. */
    fun speakMessage(text: String) { if (_state.value.voice) say(text) }

    fun say(text: String) {
        // With voice off nothing is queued, so texts said while muted are lost.
        if (!_state.value.voice || text.isBlank()) return
        // The engine is made once. Its init callback may come before or after the also block, so
        // both places flush when the engine is ready.
        if (tts == null) TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) flush()
        }.also {
            it.language = Locale.forLanguageTag("hu-HU")
            it.setOnUtteranceProgressListener(TtsListener(this))
            tts = it
            if (ttsReady) flush()
        }
        // The text is queued first and spoken at once only when the engine is ready; otherwise the
        // init callback flushes it.
        pending.addLast(text)
        if (ttsReady) flush()
    }

    private fun flush() {
        val engine = tts ?: return
        val audio = context.getSystemService(AudioManager::class.java)
        // Focus is asked for once per flush, and only when there is something to say.
        if (pending.isNotEmpty()) audio?.requestAudioFocus(focus)
        // QUEUE_ADD keeps prompts in order behind whatever is playing; the nanoTime suffix gives
        // each utterance its own id for TtsListener.
        while (pending.isNotEmpty()) engine.speak(pending.removeFirst(), TextToSpeech.QUEUE_ADD, null, "nav-${System.nanoTime()}")
    }

    /** An utterance ended: the music comes back once nothing more is said. */
    fun speechEnded() {
        // Focus is released only when the engine is not speaking, so a run of prompts keeps other
        // audio lowered between them; a missing engine also passes this test.
        if (tts?.isSpeaking != true) context.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(focus)
    }

    /** Metres from [fix] to the nearest point of [line], and that point's index. */
    private fun nearest(fix: Fix, line: List<List<Double>>): Pair<Double, Int> =
        line.withIndex().minByOrNull { distance(fix.lat, fix.lng, it.value[0], it.value[1]) }
            ?.let { distance(fix.lat, fix.lng, it.value[0], it.value[1]) to it.index } ?: (Double.MAX_VALUE to 0)

    /**
     * Length in metres from the first point to point index, as the sum of the segment lengths;
     * index 0 gives an empty range and 0.
     */
    private fun alongTo(line: List<List<Double>>, index: Int): Double =
        (1..index).sumOf { distance(line[it - 1][0], line[it - 1][1], line[it][0], line[it][1]) }

    companion object {
        /** Metres between two points (haversine). */
        fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Haversine on a sphere of radius 6,371,000 m; for example, one degree of latitude
            // gives about 111,195 m.
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 2 * 6_371_000.0 * asin(sqrt(a))
        }
    }
}
