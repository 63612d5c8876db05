package hu.dorretro.ridershare.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Base URL and token are lambdas, so each call reads their current values and a settings change
 * needs no new client.
 */
class ApiClient(private val baseUrl: () -> String, val token: () -> String?) {

    suspend fun login(email: String, password: String): AuthResult =
        json.decodeFromString(request("POST", "/api/auth/login", buildJsonObject { put("email", email); put("password", password) }))

    suspend fun register(name: String, email: String, password: String, mode: String? = null, nickname: String? = null): AuthResult =
        json.decodeFromString(request("POST", "/api/auth/register", buildJsonObject {
            put("name", name)
            // Null optional fields are left out of the body, not sent as JSON null.
            nickname?.let { put("nickname", it) }
            put("email", email)
            put("password", password)
            mode?.let { put("mode", it) }
            // Always sent as true; the client holds no unaccepted path.
            put("acceptTerms", true)
        }))

    /**
     * An empty list sends an empty array.
     */
    suspend fun setCountries(countries: List<String>): User =
        json.decodeFromString(request("PUT", "/api/me/countries", buildJsonObject { putJsonArray("countries") { countries.forEach { add(it) } } }))

    suspend fun setLang(lang: String): User =
        json.decodeFromString(request("PUT", "/api/me/lang", buildJsonObject { put("lang", lang) }))

    suspend fun setMode(mode: String): User =
        json.decodeFromString(request("PUT", "/api/me/mode", buildJsonObject { put("mode", mode) }))

    /** Sends the fuel range in km; null is sent as a JSON null. Returns the updated user. */
    suspend fun setFuelRange(km: Int?): User =
        json.decodeFromString(request("PUT", "/api/me/fuel-range", buildJsonObject { put("km", km) }))

    /** Creates the follow link and returns the updated user. */
    suspend fun createFollowLink(): User =
        json.decodeFromString(request("POST", "/api/me/follow-link", JsonObject(emptyMap())))

    /** Deletes the follow link. Returns the updated user. */
    suspend fun deleteFollowLink(): User =
        json.decodeFromString(request("DELETE", "/api/me/follow-link", null))

    // -- OkHttp ---------------------------------------------------------------
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Strips whitespace and trailing slashes, so " host// " becomes "host" and a path starting
     * with "/" never doubles the slash.
     */
    fun origin(): String = baseUrl().trim().trimEnd('/')

    companion object {
        // Unknown server fields are ignored instead of failing decode.
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
