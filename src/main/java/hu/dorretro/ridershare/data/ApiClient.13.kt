package hu.dorretro.ridershare.data

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

class ApiClient(
    /** Returns the current bearer token, or null when signed out. */
    private val token: () -> String?,
    /** Underlying HTTP client. */
    private val http: OkHttpClient,
) {

    companion object {
        /**
         * Unknown keys are ignored, so extra fields in server replies don't make decoding fail.
         */
        val json = Json { ignoreUnknownKeys = true }
    }

    // --- Messages --------------------------------------------------------
    /**
     * Posts a message to a group. If [toUserId] is set, it is addressed to that
     * single rider. [mesh] adds the mesh node and packet id the message belongs
     * to. Returns the saved [Message].
     */
    suspend fun sendGroupMessage(groupId: Long, text: String, mesh: Pair<Long, Long>? = null, toUserId: Long? = null): Message {
        val body = buildJsonObject {
            put("text", text)
            // A null recipient is left out of the body, not sent as JSON null.
            if (toUserId != null) put("toUserId", toUserId)
            if (mesh != null) put(
                "mesh",
                buildJsonObject {
                    // The pair's first value is the mesh node and its second is the packet id.
                    put("node", mesh.first)
                    put("packetId", mesh.second)
                },
            )
        }
        return json.decodeFromString(Message.serializer(), request("POST", "/api/groups/$groupId/messages", body))
    }
    /** Posts a message to a single team inside a group. */
    suspend fun sendTeamMessage(
        groupId: Long,
        teamId: Long,
        text: String,
        mesh: Pair<Long, Long>? = null,
    ): Message {
        val body = buildJsonObject {
            put("text", text)
            // This uses the same endpoint as group messages. toTeamId is what narrows it to one
            // team.
            put("toTeamId", teamId)
            if (mesh != null) put(
                "mesh",
                buildJsonObject {
                    put("node", mesh.first)
                    put("packetId", mesh.second)
                },
            )
        }
        return json.decodeFromString(Message.serializer(), request("POST", "/api/groups/$groupId/messages", body))
    }

    /** Sends a direct message to another rider. */
    suspend fun sendDirectMessage(toUserId: Long, text: String): Message {
        val body = buildJsonObject {
            put("text", text)
            put("toUserId", toUserId)
        }
        return json.decodeFromString(Message.serializer(), request("POST", "/api/messages", body))
    }

    // --- Locations -------------------------------------------------------

    /** Positions of riders visible to the signed-in rider. */
    suspend fun visibleLocations(): List<RiderLocation> =
        json.decodeFromString(ListSerializer(RiderLocation.serializer()), request("GET", "/api/locations", null))

    // --- Photos ----------------------------------------------------------

    /** Uploads and sets [jpeg] as the signed-in rider's profile picture. */
    suspend fun uploadAvatar(jpeg: ByteArray): User = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(origin() + "/api/me/avatar")
            .put(jpeg.toRequestBody("image/jpeg".toMediaType()))
            .apply { token()?.let { header("Authorization", "Bearer $it") } }
            .build()
        // execute() blocks, hence the IO dispatcher. use closes the response even if decoding
        // throws.
        http.newCall(request).execute().use { res ->
            json.decodeFromString(User.serializer(), checked(res))
        }
    }

    suspend fun uploadPhoto(
        jpeg: ByteArray,
        lat: Double,
        lng: Double,
        tourId: Long?,
        operationId: Long? = null,
    ): Photo = withContext(Dispatchers.IO) {
        val url = buildString {
            // Kotlin's Double templates always print '.' as the decimal mark, so no locale is
            // needed here, unlike the bbox.
            append("${origin()}/api/photos?lat=$lat&lng=$lng")
            // Optional ids are sent only when set. A null leaves the parameter out rather than
            // sending an empty one.
            if (tourId != null) append("&tourId=$tourId")
            if (operationId != null) append("&operationId=$operationId")
        }
        val request = Request.Builder()
            .url(url)
            .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
            .apply { token()?.let { header("Authorization", "Bearer $it") } }
            .build()
        http.newCall(request).execute().use { res ->
            json.decodeFromString(Photo.serializer(), checked(res))
        }
    }

    /** Geo-located photos visible to you, within the given bounds. */
    suspend fun photos(south: Double, west: Double, north: Double, east: Double): List<Photo> {
        // The server takes the box as west,south,east,north, which differs from the parameter
        // order. Locale.US keeps '.' as the decimal mark whatever the device locale. For example,
        // south 47.5 and west 19.04 give "19.0400,47.5000,…".
        val bbox = "%.4f,%.4f,%.4f,%.4f".format(Locale.US, west, south, east, north)
        val body = request("GET", "/api/photos?bbox=$bbox", null)
        return json.decodeFromString(ListSerializer(Photo.serializer()), body)
    }
}
