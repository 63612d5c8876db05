package hu.dorretro.ridershare.data

import hu.dorretro.ridershare.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.net.URLEncoder
import java.util.concurrent.CancellationException

class ApiClient(private val token: () -> String?) {

    /**
     * One client is reused for every call this instance makes.
     */
    private val http = OkHttpClient()

    private val jsonType: MediaType = "application/json".toMediaType()

    // Shared parser; unknown keys in server JSON are ignored.
    companion object { val json = Json { ignoreUnknownKeys = true } }

    // POSTs the waypoints to /api/route and decodes the returned route. tourId and style are
    // only sent when non-null.
    suspend fun navigationRoute(points: List<Waypoint>, mode: String, tourId: Long?, style: String? = null): Route {
        val body = buildJsonObject {
            // Steps are always requested.
            put("mode", mode); put("steps", true)
            if (tourId != null) put("tourId", tourId)
            if (style != null) put("style", style)
            put("waypoints", buildJsonArray { points.forEach { add(buildJsonObject { put("lat", it.lat); put("lng", it.lng) }) } })
        }
        return json.decodeFromString(Route.serializer(), request("POST", "/api/route", body))
    }

    // Tells the server to stop sharing our location (DELETE /api/location).
    suspend fun stopLocation() { request("DELETE", "/api/location", null) }

    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(request("GET", path, null))
        private suspend inline fun <reified T> post(path: String, body: JsonObject): T =
        json.decodeFromString(request("POST", path, body))

    // Searches via the server's /api/geocode first. `near` adds a lat/lng bias and `isFinal` is
    // sent as "&final=1". If the call fails, falls back to geocode(), except on an
    // ApiException(401), which is re-thrown.
    suspend fun search(query: String, lang: String, near: Pair<Double, Double>? = null, isFinal: Boolean = false): List<GeocodeResult> = try {
        val q = URLEncoder.encode(query, "UTF-8")
        // near.first is sent as lat and near.second as lng.
        val nearQ = if (near != null) "&lat=${near.first}&lng=${near.second}" else ""
        val finalQ = if (isFinal) "&final=1" else ""
        json.decodeFromString(ListSerializer(SearchHit.serializer()), request("GET", "/api/geocode?q=$q&lang=$lang$nearQ$finalQ", null))
            .map { h ->
                val ln = listOf(h.name, h.detail).filter { it.isNotBlank() }.joinToString(", ")
                GeocodeResult(ln, h.lat, h.lng, name = h.name, detail = h.detail, kind = h.kind)
            }
    } catch (e: CancellationException) { throw e }  // never swallow cancellation
      catch (e: Exception) {
        if (e is ApiException && e.status == 401) throw e   // unauthorized: re-thrown instead of falling back
        geocode(query, lang, near)
    }

    // Geocoding used by search() as its fallback; runs on the IO dispatcher.
    suspend fun geocode(query: String, lang: String, near: Pair<Double, Double>? = null): List<GeocodeResult> = withContext(Dispatchers.IO) {
        geocode(query, lang, this@ApiClient, near)
    }

    /**
     * execute() blocks, so the call runs on the IO dispatcher.
     */
    private suspend fun request(method: String, path: String, body: JsonObject?): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(origin() + path)
            .method(method, body?.toString()?.toRequestBody(jsonType))
        // The token is fetched again on every request. When it returns null, no Authorization
        // header is sent.
        token()?.let { req.header("Authorization", "Bearer $it") }
        req.header("x-lang", I18n.lang)

        // use closes the response after checked() has read the body, so the body must be read
        // inside this block.
        http.newCall(req.build()).execute().use { res -> checked(res) }
    }

    private fun checked(res: Response): String {
        // The body is read before the status check so an error response's JSON can still be
        // parsed. A missing body becomes "".
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) {
            // Anything that is not a JSON object, including invalid JSON, yields null, and a
            // generic message with the status code is used instead.
            val obj = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull()
            val msg = obj?.get("error")?.jsonPrimitive?.content ?: "Szerverhiba (${res.code})"
            // needsVerification is true only when the field's content is exactly "true". A missing
            // field gives false.
            throw ApiException(res.code, msg, obj?.get("needsVerification")?.jsonPrimitive?.content == "true")
        }
        return text
    }
}
