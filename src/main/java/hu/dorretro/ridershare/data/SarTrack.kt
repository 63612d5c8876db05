package hu.dorretro.ridershare.data

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.cos
import kotlin.math.hypot

// A SAR member's track. Each entry of `points` is [lat, lng, isoTimestamp];
// the timestamp is optional.
@Serializable
data class SarTrack(
    val userId: Long,
    val name: String = "",
    val color: String = "#4363d8",
    val points: List<List<JsonElement>> = emptyList(),
) {
    fun latLngs(): List<List<Double>> {
        val out = mutableListOf<List<Double>>()
        for (p in points) {
            val lat = (p.getOrNull(0) as? JsonPrimitive)?.content?.toDoubleOrNull() ?: continue
            val lng = (p.getOrNull(1) as? JsonPrimitive)?.content?.toDoubleOrNull() ?: continue
            out += listOf(lat, lng)
        }
        return out
    }

    /**
     * The path split into separate polylines wherever there's a gap. A new
     * segment starts when the time between two points exceeds 30 min, when it
     * exceeds 5 min and the points are more than 200 m apart, when the implied
     * speed is above 55 m/s, or when the time gap is zero or negative and the
     * points are more than 500 m apart. If either point has no timestamp, a new
     * segment starts only when they are more than 500 m apart.
     */
    fun segments(): List<List<List<Double>>> {
        // An unparseable timestamp counts as missing, so only the 500 m rule applies.
        fun parseTime(s: String?) = s?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

        val out = mutableListOf<List<List<Double>>>()
        var cur = mutableListOf<List<Double>>()
        var prev: Triple<Double, Double, Long?>? = null
        for (p in points) {
            // Points without numeric coordinates are skipped and never become prev, so the next
            // gap is measured from the last usable point.
            val lat = p.getOrNull(0)?.let { (it as? JsonPrimitive)?.content?.toDoubleOrNull() } ?: continue
            val lng = p.getOrNull(1)?.let { (it as? JsonPrimitive)?.content?.toDoubleOrNull() } ?: continue
            val t = parseTime(p.getOrNull(2)?.let { (it as? JsonPrimitive)?.content })
            prev?.let { (pLat, pLng, pT) ->
                val gapM = hypot((lat - pLat) * 111_000.0, cos(Math.toRadians(lat)) * ((lng - pLng) * 111_000.0))
                val gapSec = if (t == null || pT == null) null else (t - pT) / 1000.0
                val gap = when {
                    gapSec == null -> gapM > 500
                    gapSec > 300 && gapM > 200 -> true
                    gapSec > 1800 -> true
                    // At 55 m/s (198 km/h), 1,000 m covered in 10 s is 100 m/s, so a segment
                    // starts.
                    gapSec > 0 && gapM / gapSec > 55 -> true
                    gapSec <= 0 && gapM > 500 -> true
                    else -> false
                }
                if (gap && cur.isNotEmpty()) {
                    out += cur
                    cur = mutableListOf()
                }
            }
            cur.add(listOf(lat, lng))
            prev = Triple(lat, lng, t)
        }
        // No usable points gives an empty list.
        if (cur.isNotEmpty()) out += cur
        return out
    }
}
