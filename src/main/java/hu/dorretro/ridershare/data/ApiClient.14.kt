package hu.dorretro.ridershare.data

import hu.dorretro.ridershare.ui.ReportTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Suspend calls that send API requests and decode the replies; the companion keeps the JSON settings.
class ApiClient(
    private val baseUrl: String,
    private val token: () -> String?,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /** Egy pont a lefedettségi rés kereséséhez. */
    @Serializable
    data class GapPoint(val lat: Double, val lng: Double)

    @Serializable
    data class GapSegment(val fromLat: Double, val fromLng: Double, val toLat: Double, val toLng: Double)

    suspend fun userPhotos(userId: Long): List<Photo> = json.decodeFromString(
        ListSerializer(Photo.serializer()),
        request("GET", "/api/users/$userId/photos", null),
    )

    /** Fotó törlése. */
    suspend fun deletePhoto(id: Long) { request("DELETE", "/api/photos/$id", null) }

    /**
     * The reply body is not decoded.
     */
    suspend fun coverageGaps(points: List<GapPoint>) {
        request("POST", "/api/coverage/gaps", buildJsonObject {
            put("points", json.encodeToJsonElement(ListSerializer(GapPoint.serializer()), points))
        })
    }

    suspend fun reportPhoto(id: Long, reason: String, comment: String) {
        request("POST", "/api/photos/$id/report", buildJsonObject {
            put("reason", reason); put("comment", comment)
        })
    }

    // --- ötletek (válaszok + olvasatlan jelzés) ---
    @Serializable
    data class CountResponse(val count: Int)

    suspend fun ideas(): List<Idea> = json.decodeFromString(
        ListSerializer(Idea.serializer()), request("GET", "/api/ideas", null),
    )

    suspend fun replyIdea(ideaId: Long, text: String): Idea = json.decodeFromString(
        Idea.serializer(),
        request("POST", "/api/ideas/$ideaId/replies", buildJsonObject { put("text", text) }),
    )

    suspend fun ideasUnread(): CountResponse =
        json.decodeFromString(CountResponse.serializer(), request("GET", "/api/ideas/unread", null))

    // --- hiba-bejelentés ---
    suspend fun report(t: ReportTarget, text: String) {
        request("POST", "/api/reports", buildJsonObject {
            put("kind", t.kind)
            // Null optional fields and a blank targetName are left out of the body entirely rather
            // than sent as null or empty.
            t.targetId?.let { put("targetId", it) }
            if (t.targetName.isNotBlank()) put("targetName", t.targetName)
            t.lat?.let { put("lat", it) }
            t.lng?.let { put("lng", it) }
            t.groupId?.let { put("groupId", it) }
            put("text", text)
        })
    }

    /** Az ötletek olvasottnak jelölése. */
    suspend fun markIdeasRead() { request("POST", "/api/ideas/read", buildJsonObject {}) }

    // --- Ötletek: saját javaslatok + képek ---

    suspend fun createIdea(title: String, text: String): Idea = json.decodeFromString(
        Idea.serializer(),
        request("POST", "/api/ideas", buildJsonObject { put("title", title); put("text", text) }),
    )

    /** Új képet csatol az ötlethez (a válasz a frissített ötlet). */
    suspend fun uploadIdeaImage(ideaId: Long, jpeg: ByteArray): Idea = withContext(Dispatchers.IO) {
        // Built by hand rather than through request() because the body is raw JPEG bytes, not a
        // JSON object.
        val req = Request.Builder()
            .url(origin() + "/api/ideas/$ideaId/images")
            .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
        // The Authorization header is added only when token() returns non-null, and token() is
        // read again on every upload, so a changed token takes effect without rebuilding the
        // client.
        token()?.let { req.header("Authorization", "Bearer $it") }
        // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response even
        // if decoding throws.
        http.newCall(req.build()).execute().use { res ->
            json.decodeFromString(Idea.serializer(), checked(res))
        }
    }

    /** Profilkép törlése; a válasz a frissített felhasználó. */
    suspend fun deleteAvatar(): User =
        json.decodeFromString(User.serializer(), request("DELETE", "/api/me/avatar", null))

    companion object {
        // explicitNulls is an experimental API, so the opt-in is required.
        @OptIn(ExperimentalSerializationApi::class)
        val json = Json {
            // Extra fields in server replies are skipped instead of failing the decode.
            ignoreUnknownKeys = true
            encodeDefaults = true
            // Null properties are omitted when encoding, and absent nullable fields decode as
            // null.
            explicitNulls = false
        }
    }
}
