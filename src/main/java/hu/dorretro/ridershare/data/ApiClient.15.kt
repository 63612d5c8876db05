package hu.dorretro.ridershare.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

class ApiClient {
    companion object {
        /**
         * Lenient parsing: unknown server fields are ignored, null nullable properties are left
         * out when encoding, and a null or unknown value for a non-null property with a default
         * decodes to that default.
         */
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
        }
    }

    private val http = OkHttpClient()

    /** Bináris letöltés. */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(absoluteUrl(url)).build()
        // use closes the response even when a non-2xx status throws ApiException.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "Letöltési hiba (${resp.code})")
            // A successful response with no body yields an empty array, not null.
            resp.body?.bytes() ?: ByteArray(0)
        }
    }

    fun absoluteUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else origin() + url

    // ── Helymegosztás ──────────────────────────────────────────────────────
    suspend fun sendLocation(
        lat: Double, lng: Double, speed: Double?, heading: Double?, roaming: Boolean,
        tourId: Long?,
    ): LocationResult {
        val body = JsonObject(
            buildMap {
                put("lat", JsonPrimitive(lat))
                put("lng", JsonPrimitive(lng))
                // A null speed, heading or tourId is left out of the body rather than sent as JSON
                // null.
                speed?.let { put("speed", JsonPrimitive(it)) }
                heading?.let { put("heading", JsonPrimitive(it)) }
                put("roaming", JsonPrimitive(roaming))
                tourId?.let { put("tourId", JsonPrimitive(it)) }
                put("clientTrack", JsonPrimitive(true))
            },
        )
        return json.decodeFromString(LocationResult.serializer(), request("POST", "/api/location", body))
    }

    // ── Adatvédelmi zónák ──────────────────────────────────────────────────
    suspend fun markZonesAsked(): User =
        json.decodeFromString(
            User.serializer(),
            request("PUT", "/api/me/privacy-zones/asked", JsonObject(emptyMap())),
        )

    suspend fun privacyZones(): List<PrivacyZone> =
        json.decodeFromString(ListSerializer(PrivacyZone.serializer()), request("GET", "/api/me/privacy-zones", null))

    suspend fun createPrivacyZone(name: String, lat: Double, lng: Double, radius: Int): PrivacyZone {
        val body = buildJsonObject {
            put("name", name)
            put("lat", lat)
            put("lng", lng)
            put("radius", radius)
        }
        return json.decodeFromString(PrivacyZone.serializer(), request("POST", "/api/me/privacy-zones", body))
    }

    suspend fun updatePrivacyZone(id: Long, name: String, radius: Int): PrivacyZone {
        val body = buildJsonObject {
            put("name", name)
            put("radius", radius)
        }
        return json.decodeFromString(PrivacyZone.serializer(), request("PUT", "/api/me/privacy-zones/$id", body))
    }

    suspend fun deletePrivacyZone(id: Long) {
        // The returned body is not read.
        request("DELETE", "/api/me/privacy-zones/$id", null)
    }

    // ── Rögzített túrák feltöltése ─────────────────────────────────────────
    suspend fun uploadRide(ride: RecordedRide) {
        val body = json.encodeToJsonElement(RecordedRide.serializer(), ride) as JsonObject
        request("POST", "/api/me/rides", body)
    }

}
