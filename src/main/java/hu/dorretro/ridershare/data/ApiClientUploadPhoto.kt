/*
 * Uploads JPEG bytes as the raw POST body to the server's photos endpoint and decodes the reply as
 * a Photo. The blocking call runs on the IO dispatcher, and checked(r) supplies the response text.
 */
package hu.dorretro.ridershare.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiClient.uploadPhoto(
    lat: Double,
    lng: Double,
    tourId: Long?,
    operationId: Long?,
    jpeg: ByteArray
): Photo = withContext(Dispatchers.IO) {
    // A null id leaves its parameter out. With lat 47.5, lng 19.0, tourId 3 and no operationId,
    // the query is "lat=47.5&lng=19.0&tourId=3".
    val qs = "lat=$lat&lng=$lng" +
            (tourId?.let { "&tourId=$it" } ?: "") +
            (operationId?.let { "&operationId=$it" } ?: "")
    val builder = Request.Builder().url("${origin()}/api/photos?$qs")
        .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
    // The bearer header is sent only when token() is non-null.
    token()?.let { builder.header("Authorization", "Bearer $it") }
    http.newCall(builder.build()).execute().use { r ->
        ApiClient.json.decodeFromString(Photo.serializer(), checked(r))
    }
}
