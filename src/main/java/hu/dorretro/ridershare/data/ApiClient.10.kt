package hu.dorretro.ridershare.data

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ApiClient {
    companion object {
        // Ignores unknown keys and accepts lenient input.
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }

    /**
     * Requests a loop route from [start] and returns the server's LoopResult.
     */
    suspend fun loopRoute(
        start: Waypoint,
        distanceKm: Int,
        mode: String,
        options: Map<String, Boolean>,
        style: String?,                  // sent only when not null
        direction: Int?,                 // sent only when not null
        variant: Int,
    ): LoopResult {
        val body = buildJsonObject {
            putJsonObject("start") { put("lat", start.lat); put("lng", start.lng) }
            put("distanceKm", distanceKm)
            put("mode", mode)
            // Entries are copied as JSON booleans in the map's iteration order. An empty map still
            // sends "options": {} rather than omitting the key.
            putJsonObject("options") { options.forEach { (k, v) -> put(k, v) } }
            if (style != null) put("style", style)
            if (direction != null) put("direction", direction)
            put("variant", variant)
        }
        return json.decodeFromString<LoopResult>(request("POST", "/api/route/loop", body))
    }

    // ---- helyi rekordok + ugrópontok ----

    /** Records for a tour, filtered by [kind]. */
    suspend fun tourRecords(tourId: Long, kind: String): LocalRecords =
        json.decodeFromString(request("GET", "/api/tours/$tourId/records?kind=$kind", null))

    /** Jump spots inside a map bbox. Locale.US so coordinates always use ".". */
    suspend fun jumpSpots(minLat: Double, minLng: Double, maxLat: Double, maxLng: Double): List<JumpSpot> {
        // Four decimals round each bound, so 47.498765 becomes "47.4988". Without Locale.US, a
        // comma-decimal locale would write "47,4988" into the query.
        val bbox = String.format(
            Locale.US, "minLat=%.4f&minLng=%.4f&maxLat=%.4f&maxLng=%.4f", minLat, minLng, maxLat, maxLng)
        return json.decodeFromString(request("GET", "/api/jump-spots?$bbox", null))
    }

    /**
     * The response body is discarded. Only the call's completion matters to the caller.
     */
    suspend fun setLeaderboard(on: Boolean) {
        val body = buildJsonObject { put("on", on) }
        request("PUT", "/api/me/leaderboard", body)
    }
    // ---- Ride API: saved rides -------------------------------------------

    suspend fun rides(): List<Ride> =
        json.decodeFromString(request("GET", "/api/me/rides", null))

    suspend fun ride(id: Long): Ride =
        json.decodeFromString(request("GET", "/api/me/rides/$id", null))

    /**
     * The body is returned as raw text and is not passed through the JSON decoder.
     */
    suspend fun rideGpx(id: Long): String =
        request("GET", "/api/me/rides/$id/gpx", null)

    suspend fun renameRide(id: Long, name: String): Ride {
        val body = buildJsonObject { put("name", name) }
        return json.decodeFromString(request("PUT", "/api/me/rides/$id", body))
    }

}
