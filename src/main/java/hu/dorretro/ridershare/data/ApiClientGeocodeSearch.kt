/*
 * Looks up a free-text place query on the public OpenStreetMap Nominatim service and turns its
 * JSON answer into GeocodeResult values. The blocking HTTP call runs on the IO dispatcher, and an
 * optional point narrows the search. Entries whose coordinates cannot be read are dropped.
 */
package hu.dorretro.ridershare.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun ApiClient.nominatimSearch(
    lang: String,
    query: String,
    near: Pair<Double, Double>?
): List<GeocodeResult> = withContext(Dispatchers.IO) {
    val url = HttpUrl.Builder().scheme("https").host("nominatim.openstreetmap.org")
        .addPathSegment("search")
        .addQueryParameter("format", "jsonv2")
        .addQueryParameter("limit", "8")
        .addQueryParameter("accept-language", lang)
        .addQueryParameter("q", query)
        .apply {
            if (near != null) {
                val (lat, lng) = near
                // Viewbox order is lon,lat,lon,lat. For near = (47.5, 19.0) this sends
                // "17.8,48.4,20.2,46.6", a box 2.4° wide and 1.8° tall centred on the point.
                addQueryParameter("viewbox", "${lng - 1.2},${lat + 0.9},${lng + 1.2},${lat - 0.9}")
            }
        }
        .build()
    val req = Request.Builder().url(url)
        .header("User-Agent", "DirtPing/0.2.379 (com.example.ridershare)").build()
    val body = http.newCall(req).execute().use { r ->
        if (!r.isSuccessful) throw IOException("Nominatim ${r.code}")
        r.body?.string().orEmpty()
    }
    ApiClient.json.parseToJsonElement(body).jsonArray.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // Nominatim sends coordinates as JSON strings, so they are read as content and parsed.
        val lat = o["lat"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return@mapNotNull null
        val lng = o["lon"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return@mapNotNull null
        GeocodeResult(o["display_name"]?.jsonPrimitive?.content.orEmpty(), lat, lng)
    }
}
