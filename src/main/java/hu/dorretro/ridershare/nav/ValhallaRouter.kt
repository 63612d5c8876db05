/*
 * Turns a list of waypoints into a route on the phone using the Valhalla engine opened from the
 * routing pack file. route() runs on a background dispatcher: engine() opens or reuses the engine,
 * request() builds the JSON query, and parse() turns the JSON reply into a Route. parse() decodes
 * each leg's polyline and keeps only the maneuvers that stepType() maps to an action. The engine
 * and its file path are shared state, changed only under lock, and close() clears both so the next
 * engine() call opens a new engine.
 */
package hu.dorretro.ridershare.nav

import android.content.Context
import com.valhalla.valhalla.Valhalla
import com.valhalla.valhalla.config.ValhallaConfigFactory
import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.RouteStep
import hu.dorretro.ridershare.data.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline útvonaltervező a telefonon (Valhalla-motor).
 * Stílus: 'fast'|'mixed'|'offroad'.
 */
object ValhallaRouter {

    @Volatile private var engine: Valhalla? = null
    @Volatile private var enginePath: String? = null
    private val lock = Any()

    /** Lezárja és elengedi a motort. */
    fun close() {
        synchronized(lock) {
            runCatching { engine?.close() }
            engine = null
            enginePath = null
        }
    }

    /** A csomag-fájlból Valhalla-motor (lusta; újra-nyitás, ha más a fájl). */
    internal fun engine(context: Context): Valhalla {
        // The path is read before locking, so if the pack file moves, the cached engine is closed
        // and one is opened on the new path.
        val path = RoutingPack.file(context).absolutePath
        synchronized(lock) {
            val cur = engine
            if (cur != null && enginePath == path) return cur
            // A failure while closing the old engine is ignored, so a new engine can still be
            // opened.
            runCatching { engine?.close() }
            val cfg = ValhallaConfigFactory.usingTileExtract(path)
            val e = Valhalla(context.applicationContext, cfg)
            engine = e
            enginePath = path
            return e
        }
    }

    /**
     * Both endpoints get type "break" and any middle points get "break_through". For example,
     * three points give break, break_through, break, and a single point counts as both first and
     * last.
     */
    fun request(points: List<Waypoint>, mode: String, style: String?): JSONObject {
        val locs = JSONArray()
        points.forEachIndexed { i, p ->
            val t = if (i == 0 || i == points.lastIndex) "break" else "break_through"
            locs.put(JSONObject().put("lat", p.lat).put("lon", p.lng).put("type", t))
        }
        // The trail weight is used only by the motorcycle costing. For example, style null with
        // mode "quad" gives 0.7, and any other mode gives 0.3.
        val trails = when (style) {
            "offroad" -> 1.0; "mixed" -> 0.5; "fast" -> 0.0
            else -> if (mode == "quad") 0.7 else 0.3
        }
        // Every mode except "bike" and "foot", including "quad", uses motorcycle costing. In that
        // costing, "quad" sets use_highways to 0.0, style "fast" sets it to 1.0, and anything else
        // sets it to 0.4.
        val (costing, opts) = when {
            mode == "bike" ->
                "bicycle" to JSONObject().put("bicycle_type", "Mountain")
                    .put("use_roads", 0.3).put("use_hills", 0.5)
            mode == "foot" -> "pedestrian" to JSONObject()
            else -> "motorcycle" to JSONObject()
                .put("use_trails", trails)
                .put("use_highways", if (mode == "quad") 0.0 else (if (style == "fast") 1.0 else 0.4))
                .put("use_tolls", 0.2)
                .put("use_ferry", 0.5)
        }
        // Options are nested under the costing name, for example {"motorcycle": {...}}, so they
        // match the "costing" value.
        return JSONObject()
            .put("locations", locs)
            .put("costing", costing)
            .put("costing_options", JSONObject().put(costing, opts))
            .put("units", "kilometers")
            .put("language", "hu-HU")
            .put("directions_type", "maneuvers")
    }

    /** Útvonal számítása offline. Háttérszálon. Hibára dob. */
    suspend fun route(context: Context, points: List<Waypoint>, mode: String, style: String?): Route =
        withContext(Dispatchers.Default) {
            val engine = engine(context)
            val raw = engine.routeRaw(request(points, mode, style).toString())
            // Step coordinates in parse() come from each leg's own decoded shape, not from the
            // points argument.
            parse(raw, points)
        }

    fun parse(raw: String, points: List<Waypoint>): Route {
        // getJSONObject and getJSONArray throw if "trip" or "legs" is missing, so a reply without
        // them fails here with a JSONException.
        val trip = JSONObject(raw).getJSONObject("trip")
        val legs = trip.getJSONArray("legs")
        val geometry = ArrayList<List<Double>>()
        val steps = ArrayList<RouteStep>()

        for (li in 0 until legs.length()) {
            val leg = legs.getJSONObject(li)
            val shape = decodePolyline6(leg.getString("shape"))
            // Each later leg's first shape point is dropped because it repeats the previous leg's
            // last point. For example, legs of 10 and 8 points give 17 points.
            geometry.addAll(if (geometry.isEmpty()) shape else shape.drop(1))

            val maneuvers = leg.getJSONArray("maneuvers")
            for (mi in 0 until maneuvers.length()) {
                val m = maneuvers.getJSONObject(mi)
                val type = m.optInt("type")
                val begin = m.optInt("begin_shape_index")
                // begin_shape_index indexes this leg's own shape. A maneuver whose index is out of
                // range is skipped.
                val pt = shape.getOrNull(begin) ?: continue
                val coords = listOf(pt[0], pt[1])
                val names = m.optJSONArray("street_names")
                val name = names?.let { a -> (0 until a.length()).joinToString(" / ") { a.getString(it) } } ?: ""
                // The request asks for kilometres, so 0.25 becomes 250 metres.
                val distM = m.optDouble("length", 0.0) * 1000
                val dur = m.optDouble("time", 0.0)
                val action = stepType(type, isLastLeg = li == legs.length() - 1, isFirstLeg = li == 0) ?: continue
                val modifier = action.second
                // An exit number is set only for roundabouts. A count of 0 or less becomes null.
                steps.add(
                    RouteStep(
                        lat = coords[0], lng = coords[1],
                        type = action.first, modifier = modifier,
                        exit = if (action.first == "roundabout") m.optInt("roundabout_exit_count").takeIf { it > 0 } else null,
                        name = name, distance = distM, duration = dur, leg = li,
                    )
                )
            }
        }

        // If the summary is missing, both distance and duration are null.
        val summary = trip.optJSONObject("summary")
        return Route(
            geometry = geometry,
            distance = summary?.optDouble("length")?.times(1000),
            duration = summary?.optDouble("time"),
            steps = steps,
            warning = "📴 Offline tervezés (a telefonon) – közelítő útvonal",
            offline = true,
        )
    }

    /** Valhalla manőver-típus → (action, modifier). null = nem rögzítendő lépés. */
    private fun stepType(type: Int, isLastLeg: Boolean, isFirstLeg: Boolean): Pair<String, String?>? =
        when (type) {
            // A start maneuver is kept only on the first leg, so later legs add no extra depart
            // steps.
            1, 2, 3 -> if (isFirstLeg) "depart" to null else null // indulás
            // A leg's end becomes "arrive" only on the last leg and "waypoint" on every other leg.
            4, 5, 6 -> if (isLastLeg) "arrive" to null else "waypoint" to null
            9 -> "turn" to "slight right"
            10 -> "turn" to "right"
            11 -> "turn" to "sharp right"
            12, 13 -> "turn" to "uturn"
            14 -> "turn" to "sharp left"
            15 -> "turn" to "left"
            16 -> "turn" to "slight left"
            // These types all become slight turns, grouped with 146 by direction.
            18, 20, 23, 37 -> "turn" to "slight right"
            19, 21, 24, 38 -> "turn" to "slight left"
            26 -> "roundabout" to null
            else -> null
        }

    /** Valhalla 6 tizedesjegyű polyline-dekódolás (1e-6 fok). */
    fun decodePolyline6(encoded: String): List<List<Double>> {
        val pts = mutableListOf<List<Double>>()
        var idx = 0; var lat = 0L; var lng = 0L
        while (idx < encoded.length) {
            var shift = 0; var result = 0L; var b: Int
            // Each character minus 63 gives 5 data bits plus a continuation bit (0x20). For
            // example, 'A' (65) gives b = 2, which ends the value with result 2.
            do { b = encoded[idx++].code - 63; result = result or ((b and 0x1f).toLong() shl shift); shift += 5 } while (b >= 0x20)
            // The low bit holds the sign. For example, result 2 decodes to +1, which is a step of
            // 1e-6 degrees added to the running latitude.
            lat += if (result and 1L != 0L) (result shr 1).inv() else (result shr 1)
            shift = 0; result = 0
            do { b = encoded[idx++].code - 63; result = result or ((b and 0x1f).toLong() shl shift); shift += 5 } while (b >= 0x20)
            lng += if (result and 1L != 0L) (result shr 1).inv() else (result shr 1)
            // Points are stored as [lat, lng] after adding each delta to the previous point.
            pts.add(listOf(lat / 1e6, lng / 1e6))
        }
        return pts
    }
}
