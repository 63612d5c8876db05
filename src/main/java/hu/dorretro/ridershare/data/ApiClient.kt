/*
 * Wraps the server's REST API: each suspend method builds a path and, where needed, a JSON or
 * binary body, sends it through one shared OkHttp client, and decodes the reply into model classes
 * with the shared Json parser. Most calls go through request(). It runs on the IO dispatcher,
 * prefixes origin(), adds the bearer token and the x-lang header, and passes the response to
 * checked(), which returns the body text or throws ApiException. Binary traffic goes through
 * rawRequest() or through the photo, avatar and idea-image uploaders, which build their own
 * requests. The base URL and token are read through lambdas each time a request is built. The file
 * ends with a few model data classes.
 */
package hu.dorretro.ridershare.data

import hu.dorretro.ridershare.I18n
import hu.dorretro.ridershare.ui.ReportTarget
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Holds no session state of its own. baseUrl and token are functions called while each request is
 * built, so a changed server address or a new token is picked up by the next call without
 * rebuilding the client. A null token leaves the Authorization header off.
 */
class ApiClient(private val baseUrl: () -> String, val token: () -> String?) {

    /**
     * Posts {"email","password"} and decodes the reply as AuthResult. A rejected login surfaces as
     * the ApiException from checked(), which carries the server's "error" text and the
     * needsVerification flag.
     */
    suspend fun login(email: String, password: String): AuthResult =
        json.decodeFromString(request("POST", "/api/auth/login", buildJsonObject { put("email", email); put("password", password) }))

    /**
     * nickname and mode are added only when non-null, so leaving them out omits the keys rather
     * than sending JSON null. acceptTerms is sent as true on every registration.
     */
    suspend fun register(name: String, email: String, password: String, mode: String? = null, nickname: String? = null): AuthResult =
        json.decodeFromString(request("POST", "/api/auth/register", buildJsonObject {
            put("name", name)
            nickname?.let { put("nickname", it) }
            put("email", email)
            put("password", password)
            mode?.let { put("mode", it) }
            put("acceptTerms", true)
        }))

    /**
     * Replaces the country list with a JSON string array. An empty list is sent as [] rather than
     * being omitted.
     */
    suspend fun setCountries(countries: List<String>): User =
        json.decodeFromString(request("PUT", "/api/me/countries", buildJsonObject { putJsonArray("countries") { countries.forEach { add(it) } } }))

    /**
     * Like setMode below, this PUTs one string field and returns the User as the server now holds
     * it.
     */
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

    /**
     * Content type for each JSON body built by request(). toRequestBody encodes the string with
     * the charset named here.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Trims surrounding whitespace, then every trailing slash. A base entered as " host/ " or
     * "host//" becomes "host", so origin() + "/api/me" joins with exactly one slash.
     */
    fun origin(): String = baseUrl().trim().trimEnd('/')

    // -- Auth -------------------------------------------------------------------

    suspend fun verify(email: String, code: String): AuthResult {
        // Confirms the emailed code for the address. The reply is decoded as AuthResult, the same
        // type login returns.
        val body = buildJsonObject { put("email", email); put("code", code) }
        return json.decodeFromString(AuthResult.serializer(), request("POST", "/api/auth/verify", body))
    }

    /**
     * The response text is discarded, but a non-2xx status still throws from checked(), so the
     * caller learns only about failure.
     */
    suspend fun resendCode(email: String) {
        val body = buildJsonObject { put("email", email) }
        request("POST", "/api/auth/resend", body)
    }

    /**
     * Same shape as resendCode: the body is ignored and only a failure is reported, as an
     * ApiException.
     */
    suspend fun forgotPassword(email: String) {
        val body = buildJsonObject { put("email", email) }
        request("POST", "/api/auth/forgot", body)
    }

    /**
     * Sends address, code and new password in one object. The reply is decoded as AuthResult
     * rather than User.
     */
    suspend fun resetPassword(email: String, code: String, password: String): AuthResult {
        val body = buildJsonObject {
            put("email", email); put("code", code); put("password", password)
        }
        return json.decodeFromString(AuthResult.serializer(), request("POST", "/api/auth/reset", body))
    }

    // -- Account ------------------------------------------------------------------

    suspend fun changePassword(current: String, newPassword: String): AuthResult {
        // The current password travels with the new one, and the reply is decoded as an AuthResult
        // rather than a User.
        val body = buildJsonObject {
            put("currentPassword", current); put("newPassword", newPassword)
        }
        return json.decodeFromString(AuthResult.serializer(), request("PUT", "/api/me/password", body))
    }

    /**
     * A DELETE that carries a JSON body with the password. OkHttp permits a body on DELETE, and
     * request() attaches it exactly as it does for POST.
     */
    suspend fun deleteAccount(password: String) {
        val body = buildJsonObject { put("password", password) }
        request("DELETE", "/api/me", body)
    }

    /**
     * GET with a null body, since OkHttp refuses a body on GET. Decodes the signed-in User.
     */
    suspend fun me(): User =
        json.decodeFromString(User.serializer(), request("GET", "/api/me", null))

    /**
     * Both names are always sent together, and the updated User is returned.
     */
    suspend fun setNickname(nickname: String, realName: String): User {
        val body = buildJsonObject { put("nickname", nickname); put("realName", realName) }
        return json.decodeFromString(User.serializer(), request("PUT", "/api/me/nickname", body))
    }

    /**
     * An empty JSON array from the server decodes to an empty list.
     */
    suspend fun announcements(): List<Announcement> =
        json.decodeFromString(
            ListSerializer(Announcement.serializer()),
            request("GET", "/api/announcements", null),
        )

    /**
     * POST with an empty JSON object. OkHttp requires a body for POST, so {} is sent instead of
     * null. The bodiless POSTs below follow the same pattern.
     */
    suspend fun announcementSeen(id: Long) {
        request("POST", "/api/announcements/$id/seen", buildJsonObject {})
    }

    /** Records that the user accepted the given terms version and returns
     *  the updated user. */
    suspend fun acceptTerms(version: String): User {
        // The version string is sent as given, and the reply is decoded as the updated User.
        val body = buildJsonObject { put("version", version) }
        return json.decodeFromString(User.serializer(), request("POST", "/api/me/terms", body))
    }

    /** Fetches the public profile of another user. */
    suspend fun profile(userId: Long): UserProfile =
        json.decodeFromString(UserProfile.serializer(), request("GET", "/api/users/$userId/profile", null))

    suspend fun updateProfile(name: String?, vehicle: String?, bio: String?): UserProfile {
        // put with a null String writes JSON null, so a null name, vehicle or bio is sent as an
        // explicit null, not left out. The explicitNulls = false setting does not apply, because
        // this body is built by hand and sent via toString().
        val body = buildJsonObject {
            put("name", name)
            put("vehicle", vehicle)
            put("bio", bio)
        }
        val resp = request("PUT", "/api/me/profile", body)
        return json.decodeFromString<UserProfile>(resp)
    }

    /**
     * Decoded through the reified decodeFromString overload, with the element type taken from the
     * declared return type.
     */
    suspend fun groups(): List<Group> {
        val resp = request("GET", "/api/groups", null)
        return json.decodeFromString<List<Group>>(resp)
    }

    /**
     * Tracks of one SAR operation, chosen by its id in the path.
     */
    suspend fun sarTracks(operationId: Long): List<SarTrack> {
        val resp = request("GET", "/api/sar/operations/$operationId/tracks", null)
        return json.decodeFromString<List<SarTrack>>(resp)
    }

    /**
     * Tasks of one operation. mySarTasks below reads the caller's own tasks across operations from
     * a separate path.
     */
    suspend fun sarTasks(operationId: Long): List<SarTask> {
        val resp = request("GET", "/api/sar/operations/$operationId/tasks", null)
        return json.decodeFromString<List<SarTask>>(resp)
    }

    suspend fun mySarTasks(): List<SarTask> {
        val resp = request("GET", "/api/sar/my-tasks", null)
        return json.decodeFromString<List<SarTask>>(resp)
    }

    /**
     * resultNote is omitted when null. status is sent as given, with no client-side check, and the
     * reply body is ignored.
     */
    suspend fun updateSarTask(id: Long, status: String, resultNote: String? = null) {
        request("PUT", "/api/sar/tasks/$id", buildJsonObject {
            put("status", status)
            if (resultNote != null) put("resultNote", resultNote)
        })
    }

    /**
     * Reads the caller's SAR state as a SarMe.
     */
    suspend fun sarMe(): SarMe {
        val resp = request("GET", "/api/sar/me", null)
        return json.decodeFromString<SarMe>(resp)
    }

    /**
     * phone is added only when given, whether accepting or declining.
     */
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
     * Sends the raw clip bytes through rawRequest, not as JSON. The recipient `to` is URL-encoded
     * into the query and codec goes in as a plain number. With sar = false and operationId 7 the
     * path starts "/api/groups/7/voice?to=".
     */
    suspend fun uploadVoice(operationId: Long, to: String, data: ByteArray, sar: Boolean = true, codec: Int = 1600): VoiceClip {
        val resp = rawRequest(
            "POST",
            "${groupBase(operationId, sar)}/voice?to=${URLEncoder.encode(to, "UTF-8")}&codec=$codec",
            data,
        )
        // The reply bytes are read as UTF-8 text and decoded as the stored clip.
        return json.decodeFromString<VoiceClip>(resp.decodeToString())
    }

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
            // Unlike request(), this builds the URL and an application/octet-stream body itself. A
            // null body is what the GET in voiceData needs.
            val builder = Request.Builder().url(origin() + path)
            val requestBody = body?.toRequestBody("application/octet-stream".toMediaType())
            builder.method(method, requestBody)
            // Carries the same token and language headers as request().
            token()?.let { builder.header("Authorization", "Bearer $it") }
            builder.header("x-lang", I18n.lang)
            // On a non-2xx status, checked() is called only for the ApiException it throws. On
            // success the body must be read as bytes, and checked() reads it as text, so it is not
            // used on that path.
            http.newCall(builder.build()).execute().use { res ->
                if (!res.isSuccessful) checked(res)
                // A response with no body yields an empty array rather than null.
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
                // lat and lng go only as a pair. If either is null both are left out, so half a
                // fix is sent as no fix.
                if (lat != null && lng != null) { put("lat", lat); put("lng", lng) }
                if (note != null) put("note", note)
                // The Pair maps first to node and second to packetId. sarReport and the message
                // senders use the same layout.
                if (mesh != null) put("mesh", buildJsonObject { put("node", mesh.first); put("packetId", mesh.second) })
            }))

    /** Leaves / rejoins the SAR operation. */
    suspend fun sarLeave(operationId: Long): SarStatusResult =
        json.decodeFromString(SarStatusResult.serializer(),
            request("POST", "/api/sar/operations/$operationId/leave", JsonObject(emptyMap())))
    /**
     * Mirror of sarLeave with the same empty-object body. Both return SarStatusResult.
     */
    suspend fun sarRejoin(operationId: Long): SarStatusResult =
        json.decodeFromString(SarStatusResult.serializer(),
            request("POST", "/api/sar/operations/$operationId/rejoin", JsonObject(emptyMap())))

    /** Files a text report. `mesh` non-null ⇒ a mesh-sourced report (node and packet id). */
    suspend fun sarReport(operationId: Long, text: String, lat: Double?, lng: Double?, mesh: Pair<Long, Long>? = null): List<Message> =
        json.decodeFromString(ListSerializer(Message.serializer()),
            request("POST", "/api/sar/operations/$operationId/report", buildJsonObject {
                // text is always sent. The coordinates follow the same both-or-neither rule as
                // sarSos.
                put("text", text)
                if (lat != null && lng != null) { put("lat", lat); put("lng", lng) }
                if (mesh != null) put("mesh", buildJsonObject { put("node", mesh.first); put("packetId", mesh.second) })
            }))

    /**
     * sar selects the operation or group base via groupBase, so one method serves both kinds of
     * channel.
     */
    suspend fun meshConfig(operationId: Long, sar: Boolean): MeshConfig =
        json.decodeFromString(MeshConfig.serializer(), request("GET", "${groupBase(operationId, sar)}/mesh", null))

    /**
     * The events are wrapped as {"events":[...]} without being inspected. An empty list posts an
     * empty array.
     */
    suspend fun meshUplink(operationId: Long, events: List<JsonObject>, sar: Boolean = true) {
        request(
            "POST", "${groupBase(operationId, sar)}/mesh/uplink",
            buildJsonObject { put("events", JsonArray(events)) },
        )
    }

    /**
     * Drones reported for one operation, decoded as a list.
     */
    suspend fun sarDrones(operationId: Long): List<SarDrone> =
        json.decodeFromString(
            ListSerializer(SarDrone.serializer()),
            request("GET", "/api/sar/operations/$operationId/drones", null),
        )

    /**
     * Decodes the operation's heartbeat reply as a SarHeartbeat.
     */
    suspend fun sarHeartbeat(operationId: Long): SarHeartbeat =
        json.decodeFromString(SarHeartbeat.serializer(), request("GET", "/api/sar/operations/$operationId/heartbeat", null))

    /**
     * The caller's JsonObject is posted unchanged, so its shape is set entirely by the caller.
     */
    suspend fun sendSarDrone(operationId: Long, body: JsonObject) {
        request("POST", "/api/sar/operations/$operationId/drones", body)
    }

    /**
     * Reads /api/mesh/routes and decodes each entry as a MeshPath.
     */
    suspend fun meshPaths(): List<MeshPath> =
        json.decodeFromString(ListSerializer(MeshPath.serializer()), request("GET", "/api/mesh/routes", null))

    /**
     * Pending outbound mesh items for the caller.
     */
    suspend fun meshOutbox(): List<MeshOutboxItem> =
        json.decodeFromString(ListSerializer(MeshOutboxItem.serializer()), request("GET", "/api/mesh/outbox", null))

    /**
     * Same envelope as meshUplink, but posted to the base mesh endpoint outside any group or
     * operation.
     */
    suspend fun meshUplinkFree(events: List<JsonObject>) {
        request(
            "POST", "/api/mesh/uplink",
            buildJsonObject { put("events", JsonArray(events)) },
        )
    }

    suspend fun setMeshNode(node: Long?) {
        request(
            "PUT", "/api/me/mesh",
            buildJsonObject {
                // A null node is written as an explicit JSON null, so the key is present with null
                // rather than absent.
                if (node != null) put("node", node) else put("node", JsonNull)
            },
        )
    }

    /**
     * Creates a group from a name alone and returns it as the server stored it.
     */
    suspend fun createGroup(name: String): Group =
        json.decodeFromString(Group.serializer(),
            request("POST", "/api/groups", buildJsonObject { put("name", name) }))

    /**
     * Joins by invite code. The Group joined is returned.
     */
    suspend fun joinGroup(inviteCode: String): Group =
        json.decodeFromString(Group.serializer(),
            request("POST", "/api/groups/join", buildJsonObject { put("inviteCode", inviteCode) }))

    /** Fuel stations inside a bounding box. */
    suspend fun fuelInArea(south: Double, west: Double, north: Double, east: Double): List<FuelStation> {
        // Each bound is formatted with four decimals under Locale.US, in south, west, north, east
        // order. For example 47.123456, 19.0, 47.5, 19.25 gives "47.1235,19.0000,47.5000,19.2500".
        // roadBlocks, roadGates and photos instead send west first.
        val path = "/api/fuel?bbox=" + listOf(south, west, north, east)
            .joinToString(",") { "%.4f".format(Locale.US, it) }
        return json.decodeFromString(ListSerializer(FuelStation.serializer()), request("GET", path, null))
    }

    /** Fuel stations within a radius of the route geometry. */
    suspend fun fuelAlongRoute(geometry: List<List<Double>>, radius: Int = 1000): List<FuelStation> {
        // Each geometry entry is reduced to its first two numbers as a nested array. An entry with
        // fewer than two elements throws IndexOutOfBoundsException before any request is sent.
        val body = buildJsonObject {
            put("radius", radius)
            putJsonArray("geometry") { for (p in geometry) addJsonArray { add(p[0]); add(p[1]) } }
        }
        return json.decodeFromString(ListSerializer(FuelStation.serializer()), request("POST", "/api/fuel/route", body))
    }

    /** Fuel stops along the given route geometry, optionally for a range in km. */
    suspend fun fuelStops(geometry: List<List<Double>>, rangeKm: Int? = null): FuelStopsResult {
        // rangeKm is omitted when null. The geometry is encoded the same way as in fuelAlongRoute.
        val body = buildJsonObject {
            if (rangeKm != null) put("rangeKm", rangeKm)
            putJsonArray("geometry") { for (p in geometry) addJsonArray { add(p[0]); add(p[1]) } }
        }
        return json.decodeFromString(FuelStopsResult.serializer(), request("POST", "/api/route/fuel-stops", body))
    }

    /** Groups listed in the directory. */
    suspend fun directory(): List<DirectoryGroup> {
        // A plain GET, decoded as a list of DirectoryGroup.
        return json.decodeFromString(ListSerializer(DirectoryGroup.serializer()), request("GET", "/api/groups/directory", null))
    }

    /** Request to join a group, with a message. */
    suspend fun requestJoin(groupId: Long, text: String): JoinRequestResult {
        // The group id is in the path and the message is the only body field.
        return json.decodeFromString(
            JoinRequestResult.serializer(),
            request("POST", "/api/groups/" + groupId + "/join-request", buildJsonObject { put("text", text) }))
    }

    /** Turns sharing on or off for a group. */
    suspend fun setGroupShare(groupId: Long, share: Boolean): Group {
        // The flag is sent as a JSON boolean, and the group's updated state comes back.
        return json.decodeFromString(
            Group.serializer(),
            request("PUT", "/api/groups/" + groupId + "/share", buildJsonObject { put("share", share) }))
    }

    /** Marks the group as entered. */
    suspend fun enterGroup(groupId: Long): Group {
        // Posts {} because POST needs a body, and returns the updated Group.
        return json.decodeFromString(
            Group.serializer(),
            request("POST", "/api/groups/" + groupId + "/enter", buildJsonObject { }))
    }

    /**
     * The decision is in the path, not the body: accept goes to .../accept, otherwise .../decline.
     * The body is an empty object because POST needs one.
     */
    suspend fun decideJoin(requestId: Long, accept: Boolean): JoinRequestResult =
        json.decodeFromString(request("POST", "/api/join-requests/$requestId/${if (accept) "accept" else "decline"}", JsonObject(emptyMap())))

    /**
     * The reply body is ignored. A failure still throws from checked().
     */
    suspend fun leaveGroup(groupId: Long) { request("POST", "/api/groups/$groupId/leave", JsonObject(emptyMap())) }
    /**
     * Members are decoded as User objects through the reified overload.
     */
    suspend fun members(groupId: Long): List<User> = json.decodeFromString(request("GET", "/api/groups/$groupId/members", null))
    suspend fun tours(groupId: Long): List<Tour> = json.decodeFromString(request("GET", "/api/groups/$groupId/tours", null))
    /**
     * The tour input is posted unchanged. Its fields are set by the caller.
     */
    suspend fun createTour(groupId: Long, input: JsonObject): Tour = json.decodeFromString(request("POST", "/api/groups/$groupId/tours", input))

    /**
     * Both share calls post {} and decode a ShareLink. They differ only in the resource path.
     */
    suspend fun sharePoi(id: Long): ShareLink = json.decodeFromString(request("POST", "/api/pois/$id/share", buildJsonObject {}))
    suspend fun sharePhoto(id: Long): ShareLink = json.decodeFromString(request("POST", "/api/photos/$id/share", buildJsonObject {}))

    /** A shared place by its share token; a non-blank name is sent as the `n` query parameter. */
    suspend fun sharedPlace(token: String, name: String? = null): SharedPlace {
        // A null or blank name adds no query at all. Otherwise the name is URL-encoded, so "Big
        // Lake" becomes "?n=Big+Lake". The token is URL-encoded too, so a slash in it cannot add a
        // path segment.
        val q = if (name.isNullOrBlank()) "" else "?n=${URLEncoder.encode(name, "UTF-8")}"
        return json.decodeFromString(request("GET", "/api/shared/place/${URLEncoder.encode(token, "UTF-8")}$q", null))
    }

    /** Posts a GPX track, with an optional name and mode, as a new tour of the group. */
    suspend fun importGpx(groupId: Long, gpx: String, name: String?, mode: String?): Tour {
        // The GPX text is sent as one JSON string. name and mode are left out when null.
        val body = buildJsonObject {
            put("gpx", gpx)
            name?.let { put("name", it) }
            mode?.let { put("mode", it) }
        }
        return json.decodeFromString(Tour.serializer(), request(
            "POST", "/api/groups/$groupId/tours/gpx", body
        ))
    }

    /** Rate a tour up or down, with an optional comment. */
    suspend fun rateTour(id: Long, up: Boolean, comment: String): TourLikeResult {
        // The boolean becomes the string "up" or "down". A blank comment, whitespace-only
        // included, is left out.
        val body = buildJsonObject {
            put("rating", if (up) "up" else "down")
            if (comment.isNotBlank()) put("comment", comment)
        }
        return json.decodeFromString(TourLikeResult.serializer(),
            request("POST", "/api/tours/$id/rating", body))
    }

    /**
     * Turning on is a PUT with {}, turning off is a DELETE with no body. OkHttp rejects a PUT
     * without a body, hence the empty object.
     */
    suspend fun setTourLike(id: Long, on: Boolean): TourLikeResult =
        json.decodeFromString(TourLikeResult.serializer(),
            request(if (on) "PUT" else "DELETE", "/api/tours/$id/like", if (on) JsonObject(emptyMap()) else null))

    /**
     * Same PUT/DELETE pairing as setTourLike, decoded as TourFavoriteResult.
     */
    suspend fun setTourFavorite(id: Long, on: Boolean): TourFavoriteResult =
        json.decodeFromString(TourFavoriteResult.serializer(),
            request(if (on) "PUT" else "DELETE", "/api/tours/$id/favorite", if (on) JsonObject(emptyMap()) else null))

    /**
     * Decoded with a nullable serializer, so a literal null reply yields null instead of throwing.
     */
    suspend fun tourElevation(id: Long): ElevationProfile? =
        json.decodeFromString(ElevationProfile.serializer().nullable,
            request("GET", "/api/tours/$id/elevation", null))

    /** Your favorited tours. */
    suspend fun favoriteTours(): List<Tour> =
        json.decodeFromString(ListSerializer(Tour.serializer()),
            request("GET", "/api/me/favorites", null))

    /** Set or clear a tour's expiry; null sends an explicit JSON null. */
    suspend fun setTourExpiry(id: Long, expiresAt: String?): Tour =
        json.decodeFromString(Tour.serializer(), request("PUT", "/api/tours/$id/expiry", buildJsonObject {
            // A null expiry is written as an explicit JSON null, so the key is always present.
            if (expiresAt != null) put("expiresAt", expiresAt) else put("expiresAt", JsonNull)
        }))

    /**
     * `updateTour` can return one of two shapes:
     *  - the saved tour itself; or
     *  - `{requested:true, creatorName}` when the change was only requested.
     * Surface both so the UI can show the right toast.
     */
    suspend fun updateTour(id: Long, input: JsonObject): SaveTourOutcome {
        // The reply is parsed once into a JSON tree so it can be inspected before choosing how to
        // decode it. A reply that is not an object throws ClassCastException.
        val raw = request("PUT", "/api/tours/$id", input)
        val obj = json.parseToJsonElement(raw) as JsonObject
        // requested counts only when its primitive content is "true". JSON true and the string
        // "true" both match, while a missing key or false means a normal save.
        val requested = (obj["requested"] as? JsonPrimitive)?.content == "true"
        return if (requested) {
            // When creatorName is missing or not a primitive, the fixed fallback text is used
            // instead.
            SaveTourOutcome(
                tour = null,
                proposedTo = (obj["creatorName"] as? JsonPrimitive)?.content ?: "a készítő",
            )
        } else {
            // The tree already parsed is decoded as a Tour, so the reply is not parsed twice.
            SaveTourOutcome(tour = json.decodeFromJsonElement(Tour.serializer(), obj))
        }
    }

    /** Leaderboard for the given period. */
    suspend fun leaderboard(period: String): Leaderboard {
        // period goes into the query as given.
        val raw = request("GET", "/api/leaderboard?period=$period", null)
        return json.decodeFromString(raw)
    }

    /** Local records around a point, within the given radius, for the given kind. */
    suspend fun records(lat: Double, lng: Double, radius: Int, kind: String): LocalRecords {
        // Coordinates use five decimals under Locale.US, so 47.4979 prints as "47.49790". radius
        // and kind go in unchanged.
        val raw = request(
            "GET",
            "/api/records?lat=${"%.5f".format(Locale.US, lat)}&lng=${"%.5f".format(Locale.US, lng)}" +
                "&radius=$radius&kind=$kind",
            null
        )
        return json.decodeFromString(raw)
    }

    /** The available route options (/api/route/options). */
    suspend fun routeOptions(): List<RouteOption> {
        // Decoded with an explicit list serializer rather than the reified overload. The result is
        // the same.
        val raw = request("GET", "/api/route/options", null)
        return json.decodeFromString(ListSerializer(RouteOption.serializer()), raw)
    }

    // ── Tour edit requests ───────────────────────────────────────────────────

    /** Fetches a tour edit request by id. */
    suspend fun editRequestDetail(id: Long): EditRequestDetail =
        json.decodeFromString(request("GET", "/api/tour-edit-requests/$id", null))

    /** Accepts or declines a tour edit request. */
    suspend fun decideTourEdit(requestId: Long, accept: Boolean): EditDecision {
        // The if binds to the string on its right, so the path ends in accept or decline.
        val path = "/api/tour-edit-requests/$requestId/" +
            if (accept) "accept" else "decline"
        // Empty object because the POST needs a body. The reply decodes as EditDecision.
        val body = JsonObject(emptyMap())
        return json.decodeFromString(request("POST", path, body))
    }

    // ── Tour delete requests ─────────────────────────────────────────────────

    /** Deletes a tour. */
    suspend fun deleteTour(id: Long): DeleteTourResult =
        json.decodeFromString(request("DELETE", "/api/tours/$id", null))

    /** Accepts or declines a tour delete request. */
    suspend fun decideTourDelete(
        requestId: Long, accept: Boolean,
    ): DeleteRequestResult {
        // Same accept/decline path building as decideTourEdit.
        val path = "/api/tour-delete-requests/$requestId/" +
            if (accept) "accept" else "decline"
        // Empty object, since the POST needs a body.
        val body = JsonObject(emptyMap())
        return json.decodeFromString(request("POST", path, body))
    }

    /**
     * Requests a loop route from [start] and returns the server's LoopResult.
     */
    suspend fun loopRoute(
        start: Waypoint,
        distanceKm: Int,
        mode: String,
        options: Map<String, Boolean>,
        style: String?,                  // sent only when not null
        direction: Int?,                 // sent only when not null
        variant: Int,
    ): LoopResult {
        // start becomes a nested {lat,lng} object. distanceKm, mode and variant are always sent.
        val body = buildJsonObject {
            putJsonObject("start") { put("lat", start.lat); put("lng", start.lng) }
            put("distanceKm", distanceKm)
            put("mode", mode)
            // options is copied key by key into a nested object of booleans. An empty map sends
            // {}.
            putJsonObject("options") { options.forEach { (k, v) -> put(k, v) } }
            if (style != null) put("style", style)
            if (direction != null) put("direction", direction)
            put("variant", variant)
        }
        // The whole reply is decoded as a LoopResult.
        return json.decodeFromString<LoopResult>(request("POST", "/api/route/loop", body))
    }

    // ---- helyi rekordok + ugrópontok ----

    /** Records for a tour, filtered by [kind]. */
    suspend fun tourRecords(tourId: Long, kind: String): LocalRecords =
        json.decodeFromString(request("GET", "/api/tours/$tourId/records?kind=$kind", null))

    /** Jump spots inside a map bbox. Locale.US so coordinates always use ".". */
    suspend fun jumpSpots(minLat: Double, minLng: Double, maxLat: Double, maxLng: Double): List<JumpSpot> {
        // Unlike the comma bbox of roadBlocks, the four bounds here are separate named query
        // parameters, each with four decimals.
        val bbox = String.format(
            Locale.US, "minLat=%.4f&minLng=%.4f&maxLat=%.4f&maxLng=%.4f", minLat, minLng, maxLat, maxLng)
        return json.decodeFromString(request("GET", "/api/jump-spots?$bbox", null))
    }

    /**
     * Sends {"on": true|false} and ignores the reply.
     */
    suspend fun setLeaderboard(on: Boolean) {
        val body = buildJsonObject { put("on", on) }
        request("PUT", "/api/me/leaderboard", body)
    }
    // ---- Ride API: saved rides -------------------------------------------

    suspend fun rides(): List<Ride> =
        json.decodeFromString(request("GET", "/api/me/rides", null))

    /**
     * One saved ride by id, decoded as a Ride.
     */
    suspend fun ride(id: Long): Ride =
        json.decodeFromString(request("GET", "/api/me/rides/$id", null))

    /**
     * Returns the response text untouched. The GPX is not decoded.
     */
    suspend fun rideGpx(id: Long): String =
        request("GET", "/api/me/rides/$id/gpx", null)

    /**
     * Only the name is sent, and the renamed Ride is returned.
     */
    suspend fun renameRide(id: Long, name: String): Ride {
        val body = buildJsonObject { put("name", name) }
        return json.decodeFromString(request("PUT", "/api/me/rides/$id", body))
    }

    /**
     * Merges the signed-in rider's recorded rides with the given [ids] into a
     * single one server-side, named [name] when it is given, and returns it.
     */
    suspend fun mergeRides(ids: List<Long>, name: String? = null): Ride {
        val body = buildJsonObject {
            // The ids go as a JSON number array in the order given.
            putJsonArray("ids") { ids.forEach { add(it) } }
            if (name != null) put("name", name)
        }
        return json.decodeFromString(Ride.serializer(), request("POST", "/api/me/rides/merge", body))
    }

    /** Deletes one of the signed-in rider's recorded rides. */
    suspend fun deleteRide(id: Long) {
        // DELETE with no body. Only a failure is reported, as an exception.
        request("DELETE", "/api/me/rides/$id", null)
    }

    /**
     * Publishes one of the signed-in rider's recorded rides as a tour in the
     * given group. Returns the new tour.
     */
    suspend fun rideToTour(id: Long, groupId: Long, name: String?, description: String?): Tour {
        // name and description use put with nullable strings, so null becomes an explicit JSON
        // null in the body.
        val body = buildJsonObject {
            put("groupId", groupId)
            put("name", name)
            put("description", description)
        }
        return json.decodeFromString(Tour.serializer(), request("POST", "/api/me/rides/$id/tour", body))
    }

    /** Asks the server for a route through [points], in order, using the given [mode] and [options]. */
    suspend fun previewRoute(
        points: List<Waypoint>,
        mode: String,
        options: Map<String, Boolean>,
        style: String? = null,
    ): Route {
        val body = buildJsonObject {
            put("mode", mode)
            if (style != null) put("style", style)
            // options are converted to JsonPrimitive booleans. style is omitted when null.
            put("options", JsonObject(options.mapValues { JsonPrimitive(it.value) }))
            putJsonArray("waypoints") {
                points.forEach { p ->
                    add(buildJsonObject {
                        put("lat", p.lat); put("lng", p.lng)
                        // straight is sent only when true, so ordinary waypoints carry just lat
                        // and lng.
                        if (p.straight) put("straight", true)
                    })
                }
            }
        }
        return json.decodeFromString(Route.serializer(), request("POST", "/api/route", body))
    }

    /**
     * Rider positions for one group, decoded as RiderLocation.
     */
    suspend fun locations(groupId: Long): List<RiderLocation> =
        json.decodeFromString(ListSerializer(RiderLocation.serializer()), request("GET", "/api/groups/$groupId/locations", null))

    /**
     * The group's points of interest, decoded as Poi.
     */
    suspend fun pois(groupId: Long): List<Poi> =
        json.decodeFromString(ListSerializer(Poi.serializer()), request("GET", "/api/groups/$groupId/pois", null))

    /** Adds a point of interest to the group; a blank [note] is left out. */
    suspend fun createPoi(groupId: Long, name: String, lat: Double, lng: Double, category: String? = null, note: String = "", visibility: String? = null): Poi {
        val body = buildJsonObject {
            put("name", name); put("lat", lat); put("lng", lng)
            // category and visibility are omitted when null.
            category?.let { put("category", it) }
            if (note.isNotBlank()) put("note", note)
            visibility?.let { put("visibility", it) }
        }
        return json.decodeFromString(Poi.serializer(), request("POST", "/api/groups/$groupId/pois", body))
    }

    // ---- Pontok ----

    suspend fun renamePoi(poi: Poi, name: String, category: String?, visibility: String?): Poi {
        // The poi's current note is sent back with the new name. category and visibility go only
        // when non-null.
        val body = buildJsonObject {
            put("name", name)
            put("note", poi.note)
            if (category != null) put("category", category)
            if (visibility != null) put("visibility", visibility)
        }
        return json.decodeFromString(Poi.serializer(), request("PUT", "/api/pois/${poi.id}", body))
    }

    /**
     * Deletes by id with no body.
     */
    suspend fun deletePoi(id: Long) {
        request("DELETE", "/api/pois/$id", null)
    }

    // ---- Lezárások ----

    suspend fun roadBlocks(south: Double, west: Double, north: Double, east: Double): List<RoadBlock> {
        // This bbox is west, south, east, north, lng before lat. South 47, west 19, north 48, east
        // 20 gives "19.0000,47.0000,20.0000,48.0000".
        val bbox = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", west, south, east, north)
        val body = request("GET", "/api/blocks?bbox=$bbox", null)
        return json.decodeFromString(ListSerializer(RoadBlock.serializer()), body)
    }

    /** points: lista [lat, lng] párokból. */
    suspend fun createRoadBlock(points: List<List<Double>>, reason: String, note: String, days: Int?): RoadBlock {
        // Each [lat, lng] pair becomes an object with named keys. Only the first two numbers of a
        // pair are read.
        val body = buildJsonObject {
            putJsonArray("points") {
                points.forEach { p ->
                    add(buildJsonObject {
                        put("lat", p[0])
                        put("lng", p[1])
                    })
                }
            }
            // reason is always sent. note is omitted when blank and days when null.
            put("reason", reason)
            if (note.isNotBlank()) put("note", note)
            if (days != null) put("days", days)
        }
        return json.decodeFromString(RoadBlock.serializer(), request("POST", "/api/blocks", body))
    }

    /** A megadott pontokból álló lezárás előnézete a szerver szerint. */
    suspend fun previewRoadBlock(points: List<List<Double>>): RoadBlockPreview {
        // Same point encoding as createRoadBlock, without reason, note or days.
        val body = buildJsonObject {
            putJsonArray("points") {
                points.forEach { p ->
                    add(buildJsonObject {
                        put("lat", p[0])
                        put("lng", p[1])
                    })
                }
            }
        }
        return json.decodeFromString(RoadBlockPreview.serializer(), request("POST", "/api/blocks/preview", body))
    }

    /**
     * Removes a block by id. The reply is ignored.
     */
    suspend fun deleteRoadBlock(id: Long) {
        request("DELETE", "/api/blocks/$id", null)
    }

    // ---- Vállalkozások ----

    /** A vállalkozások térképen megjelenítendő listája. */
    suspend fun businessesMap(): List<RoadGate> {
        // Decoded with the RoadGate serializer, the same type roadGates returns.
        val body = request("GET", "/api/businesses/map", null)
        return json.decodeFromString(ListSerializer(RoadGate.serializer()), body)
    }

    // ---- Útkapuk ----

    /** Nyilvános útkapuk a megadott befoglaló téglalapon belül. */
    suspend fun roadGates(south: Double, west: Double, north: Double, east: Double): List<RoadGate> {
        // Same west-first, four-decimal bbox as roadBlocks, against the public POI endpoint.
        val bbox = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", west, south, east, north)
        val body = request("GET", "/api/pois/public?bbox=$bbox", null)
        return json.decodeFromString(ListSerializer(RoadGate.serializer()), body)
    }

    // ---- Üzenetek ----

    suspend fun inbox(afterId: Long): List<Message> {
        // afterId goes into the query as a plain number.
        val body = request("GET", "/api/messages?afterId=$afterId", null)
        return json.decodeFromString(ListSerializer(Message.serializer()), body)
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
            // toUserId is added only when set. Without it the message has no single-rider
            // recipient field.
            if (toUserId != null) put("toUserId", toUserId)
            if (mesh != null) put(
                "mesh",
                buildJsonObject {
                    put("node", mesh.first)
                    put("packetId", mesh.second)
                },
            )
        }
        // The reply is decoded as the single saved Message.
        return json.decodeFromString(Message.serializer(), request("POST", "/api/groups/$groupId/messages", body))
    }
    /** Posts a message to a single team inside a group. */
    suspend fun sendTeamMessage(
        groupId: Long,
        teamId: Long,
        text: String,
        mesh: Pair<Long, Long>? = null,
    ): Message {
        // toTeamId is always sent. The endpoint is the same one sendGroupMessage posts to.
        val body = buildJsonObject {
            put("text", text)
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
        // Goes to /api/messages rather than a group path, with the recipient in the body.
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
        // Built by hand rather than through request(). The JPEG bytes are PUT as image/jpeg, and
        // only the Authorization header is added, not x-lang.
        val request = Request.Builder()
            .url(origin() + "/api/me/avatar")
            .put(jpeg.toRequestBody("image/jpeg".toMediaType()))
            .apply { token()?.let { header("Authorization", "Bearer $it") } }
            .build()
        // checked() returns the reply text or throws. The text is decoded inside use, so the
        // response is closed afterwards.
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
        // lat and lng are appended with Double's toString, which uses '.' in any locale. tourId
        // and operationId are added only when non-null.
        val url = buildString {
            append("${origin()}/api/photos?lat=$lat&lng=$lng")
            if (tourId != null) append("&tourId=$tourId")
            if (operationId != null) append("&operationId=$operationId")
        }
        // POST of the JPEG bytes as image/jpeg. Like uploadAvatar, only the Authorization header
        // is set.
        val request = Request.Builder()
            .url(url)
            .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
            .apply { token()?.let { header("Authorization", "Bearer $it") } }
            .build()
        // Failure throws ApiException from checked(). Success decodes the stored Photo.
        http.newCall(request).execute().use { res ->
            json.decodeFromString(Photo.serializer(), checked(res))
        }
    }

    /** Geo-located photos visible to you, within the given bounds. */
    suspend fun photos(south: Double, west: Double, north: Double, east: Double): List<Photo> {
        // Same west, south, east, north order as roadBlocks.
        val bbox = "%.4f,%.4f,%.4f,%.4f".format(Locale.US, west, south, east, north)
        val body = request("GET", "/api/photos?bbox=$bbox", null)
        return json.decodeFromString(ListSerializer(Photo.serializer()), body)
    }

    /** Egy pont a lefedettségi rés kereséséhez. */

    suspend fun userPhotos(userId: Long): List<Photo> = json.decodeFromString(
        ListSerializer(Photo.serializer()),
        request("GET", "/api/users/$userId/photos", null),
    )

    /**
     * Nested in ApiClient, so code outside refers to it as ApiClient.GapSegment.
     */
    @Serializable
    data class GapSegment(val fromLat: Double, val fromLng: Double, val toLat: Double, val toLng: Double)

    /** Fotó törlése. */
    suspend fun deletePhoto(id: Long) { request("DELETE", "/api/photos/$id", null) }

    /**
     * Unlike the hand-built bodies, the points are encoded through the shared json, so its
     * encodeDefaults and explicitNulls settings shape each GapPoint.
     */
    suspend fun coverageGaps(points: List<GapPoint>) {
        request("POST", "/api/coverage/gaps", buildJsonObject {
            put("points", json.encodeToJsonElement(ListSerializer(GapPoint.serializer()), points))
        })
    }

    /**
     * reason and comment are both always sent, even when empty.
     */
    suspend fun reportPhoto(id: Long, reason: String, comment: String) {
        request("POST", "/api/photos/$id/report", buildJsonObject {
            put("reason", reason); put("comment", comment)
        })
    }

    // --- ötletek (válaszok + olvasatlan jelzés) ---

    suspend fun ideas(): List<Idea> = json.decodeFromString(
        ListSerializer(Idea.serializer()), request("GET", "/api/ideas", null),
    )

    /**
     * Returns the idea with the new reply included, as decoded from the server's reply.
     */
    suspend fun replyIdea(ideaId: Long, text: String): Idea = json.decodeFromString(
        Idea.serializer(),
        request("POST", "/api/ideas/$ideaId/replies", buildJsonObject { put("text", text) }),
    )

    /**
     * Decoded as a CountResponse rather than a bare number.
     */
    suspend fun ideasUnread(): CountResponse =
        json.decodeFromString(CountResponse.serializer(), request("GET", "/api/ideas/unread", null))

    // --- hiba-bejelentés ---
    suspend fun report(t: ReportTarget, text: String) {
        // Optional fields of the target are added only when set: targetId, lat, lng and groupId
        // when non-null, targetName when not blank. kind and text are always sent.
        request("POST", "/api/reports", buildJsonObject {
            put("kind", t.kind)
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
        // Posts the JPEG bytes as image/jpeg. The header is added to the builder before build(),
        // since the builder is kept in req.
        val req = Request.Builder()
            .url(origin() + "/api/ideas/$ideaId/images")
            .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
        token()?.let { req.header("Authorization", "Bearer $it") }
        // The reply text from checked() is decoded as the updated Idea.
        http.newCall(req.build()).execute().use { res ->
            json.decodeFromString(Idea.serializer(), checked(res))
        }
    }

    /** Profilkép törlése; a válasz a frissített felhasználó. */
    suspend fun deleteAvatar(): User =
        json.decodeFromString(User.serializer(), request("DELETE", "/api/me/avatar", null))

    /** Bináris letöltés. */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        // The URL goes through absoluteUrl. This request carries no Authorization or x-lang
        // header.
        val req = Request.Builder().url(absoluteUrl(url)).build()
        // On failure this throws ApiException with the status code and a fixed message. Unlike
        // checked(), the body is not read for a server error text. A success with no body yields
        // an empty array.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "Letöltési hiba (${resp.code})")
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
        // Built as a raw map of primitives. speed, heading and tourId are omitted when null, while
        // roaming and clientTrack = true are always sent.
        val body = JsonObject(
            buildMap {
                put("lat", JsonPrimitive(lat))
                put("lng", JsonPrimitive(lng))
                speed?.let { put("speed", JsonPrimitive(it)) }
                heading?.let { put("heading", JsonPrimitive(it)) }
                put("roaming", JsonPrimitive(roaming))
                tourId?.let { put("tourId", JsonPrimitive(it)) }
                put("clientTrack", JsonPrimitive(true))
            },
        )
        // The reply is decoded as a LocationResult.
        return json.decodeFromString(LocationResult.serializer(), request("POST", "/api/location", body))
    }

    // ── Adatvédelmi zónák ──────────────────────────────────────────────────
    suspend fun markZonesAsked(): User =
        json.decodeFromString(
            User.serializer(),
            request("PUT", "/api/me/privacy-zones/asked", JsonObject(emptyMap())),
        )

    /**
     * The caller's zones, decoded as a list.
     */
    suspend fun privacyZones(): List<PrivacyZone> =
        json.decodeFromString(ListSerializer(PrivacyZone.serializer()), request("GET", "/api/me/privacy-zones", null))

    /**
     * Centre, radius and name are all required here.
     */
    suspend fun createPrivacyZone(name: String, lat: Double, lng: Double, radius: Int): PrivacyZone {
        val body = buildJsonObject {
            put("name", name)
            put("lat", lat)
            put("lng", lng)
            put("radius", radius)
        }
        return json.decodeFromString(PrivacyZone.serializer(), request("POST", "/api/me/privacy-zones", body))
    }

    /**
     * Only name and radius can change. The centre is not sent.
     */
    suspend fun updatePrivacyZone(id: Long, name: String, radius: Int): PrivacyZone {
        val body = buildJsonObject {
            put("name", name)
            put("radius", radius)
        }
        return json.decodeFromString(PrivacyZone.serializer(), request("PUT", "/api/me/privacy-zones/$id", body))
    }

    /**
     * Deletes one zone by id. The reply is ignored.
     */
    suspend fun deletePrivacyZone(id: Long) {
        request("DELETE", "/api/me/privacy-zones/$id", null)
    }

    // ── Rögzített túrák feltöltése ─────────────────────────────────────────
    suspend fun uploadRide(ride: RecordedRide) {
        // Encoded through the shared json, so null fields are left out and defaults are written.
        // The cast assumes the ride serializes to a JSON object.
        val body = json.encodeToJsonElement(RecordedRide.serializer(), ride) as JsonObject
        request("POST", "/api/me/rides", body)
    }

    // POSTs the waypoints to /api/route and decodes the returned route. tourId and style are
    // only sent when non-null.
    suspend fun navigationRoute(points: List<Waypoint>, mode: String, tourId: Long?, style: String? = null): Route {
        val body = buildJsonObject {
            // steps is always true. Unlike previewRoute, no options and no straight flags are
            // sent.
            put("mode", mode); put("steps", true)
            if (tourId != null) put("tourId", tourId)
            if (style != null) put("style", style)
            // Each waypoint is reduced to a bare {lat,lng} object.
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
        // The query is URL-encoded. lang and the near coordinates go in as is, so near (47.5,
        // 19.0) adds "&lat=47.5&lng=19.0".
        val q = URLEncoder.encode(query, "UTF-8")
        val nearQ = if (near != null) "&lat=${near.first}&lng=${near.second}" else ""
        val finalQ = if (isFinal) "&final=1" else ""
        // Each hit's label joins the non-blank parts of name and detail with ", ". Name "X" with
        // an empty detail gives "X", and both present give "X, Y".
        json.decodeFromString(ListSerializer(SearchHit.serializer()), request("GET", "/api/geocode?q=$q&lang=$lang$nearQ$finalQ", null))
            .map { h ->
                val ln = listOf(h.name, h.detail).filter { it.isNotBlank() }.joinToString(", ")
                GeocodeResult(ln, h.lat, h.lng, name = h.name, detail = h.detail, kind = h.kind)
            }
    } catch (e: CancellationException) { throw e }  // never swallow cancellation
      catch (e: Exception) {
        if (e is ApiException && e.status == 401) throw e   // unauthorized: re-thrown instead of falling back
        // The fallback gets the same query, lang and near, but not isFinal.
        geocode(query, lang, near)
    }

    // Geocoding used by search() as its fallback; runs on the IO dispatcher.
    suspend fun geocode(query: String, lang: String, near: Pair<Double, Double>? = null): List<GeocodeResult> = withContext(Dispatchers.IO) {
        // Delegates to nominatimSearch with the arguments in lang, query, near order.
        nominatimSearch(lang, query, near)
    }

    /**
     * A null body is passed to OkHttp as no body, as GET requires. A JsonObject is sent as its
     * compact toString() text with the JSON content type.
     */
    private suspend fun request(method: String, path: String, body: JsonObject?): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(origin() + path)
            .method(method, body?.toString()?.toRequestBody(jsonType))
        // The token is read fresh for this request. When it is null the header is simply absent.
        token()?.let { req.header("Authorization", "Bearer $it") }
        // I18n.lang is read on every call, so a language change applies to the next request.
        req.header("x-lang", I18n.lang)

        // checked() reads the whole body inside use, so the response is closed once the string is
        // returned or the exception is thrown.
        http.newCall(req.build()).execute().use { res -> checked(res) }
    }

    /**
     * Shared by request() and the hand-built uploaders, and by rawRequest on failure. It turns any
     * non-2xx response into an ApiException.
     */
    private fun checked(res: Response): String {
        // The body is read before the status check so the error text is available on failure. A
        // missing body counts as empty text.
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) {
            // runCatching turns a non-JSON or non-object body into null, which leads to the
            // generic message with the code. A 502 with an HTML page gives the fallback ending in
            // "(502)".
            val obj = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull()
            val msg = obj?.get("error")?.jsonPrimitive?.content ?: "Szerverhiba (${res.code})"
            // needsVerification is true only when that field's content is "true". A missing field
            // or missing object leaves it false.
            throw ApiException(res.code, msg, obj?.get("needsVerification")?.jsonPrimitive?.content == "true")
        }
        return text
    }

    /**
     * The parser is public, so code outside the client can decode with the same settings.
     */
    companion object {
        // One parser for every call, with the settings of all the calls together, each permissive:
        // unknown server fields are skipped, an absent nullable field decodes as null, a null or
        // unknown value for a field with a default takes the default, loosely formatted JSON is
        // read, and encoding leaves nulls out and writes defaults.
        @OptIn(ExperimentalSerializationApi::class)
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
            isLenient = true
            encodeDefaults = true
        }
    }
}

data class EditResult(
    val tourId: Long,
    val seriesId: Long?,
    val tourCount: Int,
)

/** One activity group row. [shareAll] = "everyone can record and share". [isAdmin] = the
 *  caller's own row in this group is the group admin. */
@Serializable
data class WorkoutGroup(
    val id: Long,
    val name: String,
    val shareAll: Boolean = false,
    val isAdmin: Boolean = false,
)

/** A group member as shown on the group-settings screen. [status] = "approved" | "pending" | "rejected". */
@Serializable
data class GroupMember(
    val id: Long,
    val name: String,
    val status: String,
    val groupNames: String = "",
)

/** A group's members, and whether the caller is its admin. */
@Serializable
data class GroupMemberList(
    val admin: Boolean,
    val members: List<GroupMember> = emptyList(),
)

/**
 * Every field is nullable with a null default, so with the shared json an empty object {} decodes
 * to a MapStyle of all nulls, and unknown keys are skipped.
 */
@Serializable
data class MapStyle(
    val defaultStyle: String? = null,
    val tileUrl: String? = null,
    val satelliteUrl: String? = null,
    val attribution: String? = null,
    val maxZoom: Int? = null,
    val vectorStyleUrl: String? = null,
)
