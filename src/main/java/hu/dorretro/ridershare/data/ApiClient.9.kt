package hu.dorretro.ridershare.data

import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ApiClient {
    companion object {
        /**
         * Unknown server fields are ignored instead of failing decoding. With explicitNulls off, a
         * nullable property missing from the JSON decodes as null.
         */
        val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }

    /** Leaderboard for the given period. */
    suspend fun leaderboard(period: String): Leaderboard {
        val raw = request("GET", "/api/leaderboard?period=$period", null)
        return json.decodeFromString(raw)
    }

    /** Local records around a point, within the given radius, for the given kind. */
    suspend fun records(lat: Double, lng: Double, radius: Int, kind: String): LocalRecords {
        // Coordinates are formatted with Locale.US so the decimal separator is always a dot,
        // whatever the device locale. Five decimals means 47.497912 is sent as "47.49791".
        val raw = request(
            "GET",
            "/api/records?lat=${"%.5f".format(Locale.US, lat)}&lng=${"%.5f".format(Locale.US, lng)}" +
                "&radius=$radius&kind=$kind",
            null
        )
        return json.decodeFromString(raw)
    }

    /** The available route options (/api/route/options). */
    suspend fun routeOptions(): List<RouteOption> {
        val raw = request("GET", "/api/route/options", null)
        // The response is a top-level JSON array, so it is decoded with an explicit list
        // serializer.
        return json.decodeFromString(ListSerializer(RouteOption.serializer()), raw)
    }

    // ── Tour edit requests ───────────────────────────────────────────────────

    /** Fetches a tour edit request by id. */
    suspend fun editRequestDetail(id: Long): EditRequestDetail =
        json.decodeFromString(request("GET", "/api/tour-edit-requests/$id", null))

    /** Accepts or declines a tour edit request. */
    suspend fun decideTourEdit(requestId: Long, accept: Boolean): EditDecision {
        val path = "/api/tour-edit-requests/$requestId/" +
            if (accept) "accept" else "decline"
        // The POST carries an empty JSON object, "{}", as its body.
        val body = JsonObject(emptyMap())
        return json.decodeFromString(request("POST", path, body))
    }

    // ── Tour delete requests ─────────────────────────────────────────────────

    /** Deletes a tour. */
    suspend fun deleteTour(id: Long): DeleteTourResult =
        json.decodeFromString(request("DELETE", "/api/tours/$id", null))

    /** Accepts or declines a tour delete request. */
    suspend fun decideTourDelete(
        requestId: Long, accept: Boolean,
    ): DeleteRequestResult {
        val path = "/api/tour-delete-requests/$requestId/" +
            if (accept) "accept" else "decline"
        val body = JsonObject(emptyMap())
        return json.decodeFromString(request("POST", path, body))
    }

}
