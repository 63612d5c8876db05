package hu.dorretro.ridershare.data

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

class ApiClient {
    companion object {
        /**
         * Unknown response fields are skipped, so the server can add keys without breaking
         * decoding; a missing required key still fails.
         */
        val json = Json { ignoreUnknownKeys = true }
    }

    /**
     * True posts to the accept path and false to the decline path; the empty object body carries
     * no data.
     */
    suspend fun decideJoin(requestId: Long, accept: Boolean): JoinRequestResult =
        json.decodeFromString(request("POST", "/api/join-requests/$requestId/${if (accept) "accept" else "decline"}", JsonObject(emptyMap())))

    suspend fun leaveGroup(groupId: Long) { request("POST", "/api/groups/$groupId/leave", JsonObject(emptyMap())) }
    suspend fun members(groupId: Long): List<User> = json.decodeFromString(request("GET", "/api/groups/$groupId/members", null))
    suspend fun tours(groupId: Long): List<Tour> = json.decodeFromString(request("GET", "/api/groups/$groupId/tours", null))
    suspend fun createTour(groupId: Long, input: JsonObject): Tour = json.decodeFromString(request("POST", "/api/groups/$groupId/tours", input))

    suspend fun sharePoi(id: Long): ShareLink = json.decodeFromString(request("POST", "/api/pois/$id/share", buildJsonObject {}))
    suspend fun sharePhoto(id: Long): ShareLink = json.decodeFromString(request("POST", "/api/photos/$id/share", buildJsonObject {}))

    /** A shared place by its share token; a non-blank name is sent as the `n` query parameter. */
    suspend fun sharedPlace(token: String, name: String? = null): SharedPlace {
        val q = if (name.isNullOrBlank()) "" else "?n=${URLEncoder.encode(name, "UTF-8")}"
        // Encoding keeps a "/" or "?" in the token from changing the path; URLEncoder turns spaces
        // into "+".
        return json.decodeFromString(request("GET", "/api/shared/place/${URLEncoder.encode(token, "UTF-8")}$q", null))
    }
}
