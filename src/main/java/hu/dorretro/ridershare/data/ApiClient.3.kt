package hu.dorretro.ridershare.data

import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient {

    companion object {
        val json = Json {
            // Unknown server fields are skipped, and absent keys for nullable properties decode as
            // null instead of failing.
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }
    }

    suspend fun updateProfile(name: String?, vehicle: String?, bio: String?): UserProfile {
        val body = buildJsonObject {
            // All three keys are always sent; a null argument is written as JSON null rather than
            // left out.
            put("name", name)
            put("vehicle", vehicle)
            put("bio", bio)
        }
        val resp = request("PUT", "/api/me/profile", body)
        return json.decodeFromString<UserProfile>(resp)
    }

    suspend fun groups(): List<Group> {
        val resp = request("GET", "/api/groups", null)
        return json.decodeFromString<List<Group>>(resp)
    }

    suspend fun sarTracks(operationId: Long): List<SarTrack> {
        val resp = request("GET", "/api/sar/operations/$operationId/tracks", null)
        return json.decodeFromString<List<SarTrack>>(resp)
    }

    suspend fun sarTasks(operationId: Long): List<SarTask> {
        val resp = request("GET", "/api/sar/operations/$operationId/tasks", null)
        return json.decodeFromString<List<SarTask>>(resp)
    }

    suspend fun mySarTasks(): List<SarTask> {
        val resp = request("GET", "/api/sar/my-tasks", null)
        return json.decodeFromString<List<SarTask>>(resp)
    }

    suspend fun updateSarTask(id: Long, status: String, resultNote: String? = null) {
        request("PUT", "/api/sar/tasks/$id", buildJsonObject {
            put("status", status)
            // Unlike the profile fields, a null note omits the key entirely instead of sending
            // JSON null.
            if (resultNote != null) put("resultNote", resultNote)
        })
    }

    suspend fun sarMe(): SarMe {
        val resp = request("GET", "/api/sar/me", null)
        return json.decodeFromString<SarMe>(resp)
    }

    suspend fun sarRespond(operationId: Long, accept: Boolean, phone: String? = null): SarStatusResult {
        val body = buildJsonObject {
            put("accept", accept)
            if (phone != null) put("phone", phone)
        }
        val resp = request("POST", "/api/sar/operations/$operationId/respond", body)
        return json.decodeFromString<SarStatusResult>(resp)
    }

    /** A voice channel's REST base: `/api/sar/operations/{id}` or `/api/groups/{id}`. */
    private fun groupBase(id: Long, sar: Boolean): String =
        (if (sar) "/api/sar/operations/" else "/api/groups/") + id

    /**
     * sar defaults to true, so callers that omit it post to the operation channel, not a group.
     */
    suspend fun uploadVoice(operationId: Long, to: String, data: ByteArray, sar: Boolean = true, codec: Int = 1600): VoiceClip {
        // The recipient is URL-encoded so characters like '&' or spaces cannot break the query
        // string.
        val resp = rawRequest(
            "POST",
            "${groupBase(operationId, sar)}/voice?to=${URLEncoder.encode(to, "UTF-8")}&codec=$codec",
            data,
        )
        return json.decodeFromString<VoiceClip>(resp.decodeToString())
    }

}
