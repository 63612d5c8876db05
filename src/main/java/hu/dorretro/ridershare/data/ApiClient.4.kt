package hu.dorretro.ridershare.data

import hu.dorretro.ridershare.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The token is read through a function on every request, so a changed or cleared token takes
 * effect without building a new client.
 */
class ApiClient(private val token: () -> String?, private val http: OkHttpClient) {

    /** Lists up to `limit` voice clips of an operation (`sar = true`) or group (`sar = false`). */
    suspend fun voiceClips(operationId: Long, limit: Int, sar: Boolean): List<VoiceClip> =
        json.decodeFromString(ListSerializer(VoiceClip.serializer()),
            request("GET", "${groupBase(operationId, sar)}/voice?limit=$limit", null))

    /** Download a voice clip's bytes (`/api/sar/voice/<id>/data`). */
    suspend fun voiceData(id: Long): ByteArray =
        rawRequest("GET", "/api/sar/voice/$id/data", null)

    /** Shared raw byte request with the token and x-lang headers; an empty body yields an empty array. */
    private suspend fun rawRequest(method: String, path: String, body: ByteArray?): ByteArray =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(origin() + path)
            // A null body stays a null request body, which OkHttp requires for GET.
            val requestBody = body?.toRequestBody("application/octet-stream".toMediaType())
            builder.method(method, requestBody)
            // With no token the Authorization header is left out and the request goes without
            // credentials.
            token()?.let { builder.header("Authorization", "Bearer $it") }
            builder.header("x-lang", I18n.lang)
            // `use` closes the response on every path, including when the status check does not
            // return normally.
            http.newCall(builder.build()).execute().use { res ->
                if (!res.isSuccessful) checked(res)
                res.body?.bytes() ?: ByteArray(0)
            }
        }

    // ── account ──
    suspend fun setPhone(phone: String) { request("PUT", "/api/me/phone", buildJsonObject { put("phone", phone) }) }

    // ── SAR ──
    /** SOS button. With a fix sends that coordinate; without one omits `lat`/`lng`. An optional
     *  `note` rides the SOS, and a non-null `mesh` adds the mesh node and packet id. */
    suspend fun sarSos(operationId: Long, lat: Double?, lng: Double?, note: String?, mesh: Pair<Long, Long>? = null): SarSosResult =
        json.decodeFromString(SarSosResult.serializer(),
            request("POST", "/api/sar/operations/$operationId/sos", buildJsonObject {
                // Both coordinates must be present; a lone `lat` or `lng` is dropped rather than
                // sent half-filled.
                if (lat != null && lng != null) { put("lat", lat); put("lng", lng) }
                if (note != null) put("note", note)
                // The pair is read as (node, packetId), in that order.
                if (mesh != null) put("mesh", buildJsonObject { put("node", mesh.first); put("packetId", mesh.second) })
            }))

    /** Leaves / rejoins the SAR operation. */
    suspend fun sarLeave(operationId: Long): SarStatusResult =
        json.decodeFromString(SarStatusResult.serializer(),
            request("POST", "/api/sar/operations/$operationId/leave", JsonObject(emptyMap())))
    suspend fun sarRejoin(operationId: Long): SarStatusResult =
        json.decodeFromString(SarStatusResult.serializer(),
            request("POST", "/api/sar/operations/$operationId/rejoin", JsonObject(emptyMap())))

    /** Files a text report. `mesh` non-null ⇒ a mesh-sourced report (node and packet id). */
    suspend fun sarReport(operationId: Long, text: String, lat: Double?, lng: Double?, mesh: Pair<Long, Long>? = null): List<Message> =
        json.decodeFromString(ListSerializer(Message.serializer()),
            request("POST", "/api/sar/operations/$operationId/report", buildJsonObject {
                // The text is always sent, even when empty; only location and mesh are optional.
                put("text", text)
                if (lat != null && lng != null) { put("lat", lat); put("lng", lng) }
                // Same (node, packetId) order as the SOS body.
                if (mesh != null) put("mesh", buildJsonObject { put("node", mesh.first); put("packetId", mesh.second) })
            }))

    // ── mesh ──
    /**
     * The `/api/sar/operations/<id>` path prefix (`sar = true`) or `/api/groups/<id>` (`sar = false`).
     */
    private fun meshBase(id: Long, sar: Boolean): String =
        (if (sar) "/api/sar/operations/" else "/api/groups/") + id
}
