package hu.dorretro.ridershare.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Thin typed wrappers over request(). Each call builds a JSON body, or passes null for GETs, and
 * decodes the reply text with the shared json instance.
 */
class ApiClient {

    companion object {
        /** Shared decoder for all responses; ignores unknown keys. */
        val json = Json { ignoreUnknownKeys = true }
    }

    // -- Auth -------------------------------------------------------------------

    suspend fun verify(email: String, code: String): AuthResult {
        val body = buildJsonObject { put("email", email); put("code", code) }
        // decodeFromString throws a SerializationException when the reply is not valid JSON or
        // lacks a required AuthResult field.
        return json.decodeFromString(AuthResult.serializer(), request("POST", "/api/auth/verify", body))
    }

    suspend fun resendCode(email: String) {
        val body = buildJsonObject { put("email", email) }
        // The reply text is discarded. Only an exception thrown by request() reaches the caller.
        request("POST", "/api/auth/resend", body)
    }

    suspend fun forgotPassword(email: String) {
        val body = buildJsonObject { put("email", email) }
        request("POST", "/api/auth/forgot", body)
    }

    suspend fun resetPassword(email: String, code: String, password: String): AuthResult {
        val body = buildJsonObject {
            put("email", email); put("code", code); put("password", password)
        }
        return json.decodeFromString(AuthResult.serializer(), request("POST", "/api/auth/reset", body))
    }

    // -- Account ------------------------------------------------------------------

    suspend fun changePassword(current: String, newPassword: String): AuthResult {
        val body = buildJsonObject {
            put("currentPassword", current); put("newPassword", newPassword)
        }
        return json.decodeFromString(AuthResult.serializer(), request("PUT", "/api/me/password", body))
    }

    suspend fun deleteAccount(password: String) {
        val body = buildJsonObject { put("password", password) }
        // This DELETE carries a body, so the password travels in JSON rather than in the URL.
        request("DELETE", "/api/me", body)
    }

    suspend fun me(): User =
        json.decodeFromString(User.serializer(), request("GET", "/api/me", null))

    suspend fun setNickname(nickname: String, realName: String): User {
        val body = buildJsonObject { put("nickname", nickname); put("realName", realName) }
        return json.decodeFromString(User.serializer(), request("PUT", "/api/me/nickname", body))
    }

    suspend fun announcements(): List<Announcement> =
        json.decodeFromString(
            ListSerializer(Announcement.serializer()),
            request("GET", "/api/announcements", null),
        )

    suspend fun announcementSeen(id: Long) {
        // Posts an empty JSON object instead of null, so this call still sends a body like the
        // other POSTs.
        request("POST", "/api/announcements/$id/seen", buildJsonObject {})
    }

    /** Records that the user accepted the given terms version and returns
     *  the updated user. */
    suspend fun acceptTerms(version: String): User {
        val body = buildJsonObject { put("version", version) }
        return json.decodeFromString(User.serializer(), request("POST", "/api/me/terms", body))
    }

    /** Fetches the public profile of another user. */
    suspend fun profile(userId: Long): UserProfile =
        json.decodeFromString(UserProfile.serializer(), request("GET", "/api/users/$userId/profile", null))

}
