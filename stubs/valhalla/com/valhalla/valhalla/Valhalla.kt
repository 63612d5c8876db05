/*
 * STAND-IN for the on-device Valhalla routing engine (com.valhalla.valhalla), which no registry
 * serves. Only what nav/ValhallaRouter calls: open a tile extract, answer a route request, close.
 * It has no road network: each leg runs straight through the request's locations, with a
 * maneuver at every location, in the JSON shape Valhalla's route answer has.
 */
package com.valhalla.valhalla

import android.content.Context
import com.valhalla.valhalla.config.ValhallaConfig
import java.io.File
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Valhalla(context: Context, private val config: ValhallaConfig) {
    private var closed = false

    init {
        require(File(config.tileExtract).isFile) { "no tile extract at ${config.tileExtract}" }
    }

    /** A route request (Valhalla's JSON) → its answer (Valhalla's JSON). */
    fun routeRaw(request: String): String {
        check(!closed) { "closed" }
        val req = JSONObject(request)
        val locs = req.getJSONArray("locations").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        require(locs.size >= 2) { "at least two locations" }
        // Each costing gets one fixed speed, and every time is that leg's length divided by it.
        // Lengths are always kilometres, whatever "units" the request asks for. Valhalla itself
        // takes times from the speeds of the roads it routes over, and it honours "miles".
        val kmh = when (req.optString("costing")) { "pedestrian" -> 5.0; "bicycle" -> 18.0; else -> 60.0 }
        // Legs end at "break" locations; "break_through" ones are passed inside a leg.
        val ends = locs.indices.filter { it == 0 || it == locs.lastIndex || locs[it].optString("type") != "break_through" }
        val legs = JSONArray()
        var totalKm = 0.0
        ends.zipWithNext().forEachIndexed { li, (from, to) ->
            val pts = (from..to).map { listOf(locs[it].getDouble("lat"), locs[it].getDouble("lon")) }
            val maneuvers = JSONArray()
            pts.forEachIndexed { i, p ->
                val km = if (i < pts.lastIndex) metres(p, pts[i + 1]) / 1000 else 0.0
                val type = when (i) {
                    0 -> 1
                    pts.lastIndex -> 4
                    else -> turn(bearing(pts[i - 1], p), bearing(p, pts[i + 1]))
                }
                // A maneuver here carries only its type, shape index, length and time, whereas
                // Valhalla's own maneuvers also carry text instructions and street names.
                maneuvers.put(JSONObject().put("type", type).put("begin_shape_index", i).put("length", km).put("time", km / kmh * 3600))
            }
            val km = pts.zipWithNext { a, b -> metres(a, b) }.sum() / 1000
            totalKm += km
            legs.put(JSONObject().put("shape", encode(pts)).put("maneuvers", maneuvers)
                .put("summary", JSONObject().put("length", km).put("time", km / kmh * 3600)))
        }
        return JSONObject().put("trip", JSONObject().put("legs", legs)
            .put("summary", JSONObject().put("length", totalKm).put("time", totalKm / kmh * 3600))
            .put("status", 0)).toString()
    }

    fun close() { closed = true }

    private fun metres(a: List<Double>, b: List<Double>): Double {
        val dy = (b[0] - a[0]) * 111_320.0
        val dx = (b[1] - a[1]) * 111_320.0 * cos(Math.toRadians((a[0] + b[0]) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    private fun bearing(a: List<Double>, b: List<Double>): Double {
        val y = (b[1] - a[1]) * cos(Math.toRadians((a[0] + b[0]) / 2))
        return Math.toDegrees(atan2(y, b[0] - a[0]))
    }

    /** Valhalla's maneuver types for a change of heading: continue, slight/plain/sharp right or left, u-turn. */
    private fun turn(before: Double, after: Double): Int {
        val d = ((after - before + 540) % 360) - 180
        return when {
            kotlin.math.abs(d) < 15 -> 8
            kotlin.math.abs(d) > 170 -> if (d > 0) 12 else 13
            d > 0 -> if (d < 60) 9 else if (d < 120) 10 else 11
            else -> if (d > -60) 16 else if (d > -120) 15 else 14
        }
    }

    /** Polyline with 6 decimals, as Valhalla encodes its shapes. */
    private fun encode(points: List<List<Double>>): String {
        val out = StringBuilder()
        var lastLat = 0L
        var lastLng = 0L
        fun put(v: Long) {
            var x = if (v < 0) (v shl 1).inv() else v shl 1
            while (x >= 0x20) { out.append(((0x20 or (x and 0x1f).toInt()) + 63).toChar()); x = x shr 5 }
            out.append((x + 63).toInt().toChar())
        }
        for (p in points) {
            val lat = (p[0] * 1e6).roundToLong()
            val lng = (p[1] * 1e6).roundToLong()
            put(lat - lastLat); put(lng - lastLng)
            lastLat = lat; lastLng = lng
        }
        return out.toString()
    }

}
