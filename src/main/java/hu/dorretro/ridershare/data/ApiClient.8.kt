package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient {

    companion object {
        /**
         * Unknown response fields are skipped, and lenient parsing accepts loosely formatted JSON,
         * so extra server fields do not fail decoding.
         */
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    /** Posts a GPX track, with an optional name and mode, as a new tour of the group. */
    suspend fun importGpx(groupId: Long, gpx: String, name: String?, mode: String?): Tour {
        val body = buildJsonObject {
            put("gpx", gpx)
            // A null name or mode leaves its key out instead of sending JSON null.
            name?.let { put("name", it) }
            mode?.let { put("mode", it) }
        }
        return json.decodeFromString(Tour.serializer(), request(
            "POST", "/api/groups/$groupId/tours/gpx", body
        ))
    }

    /** Rate a tour up or down, with an optional comment. */
    suspend fun rateTour(id: Long, up: Boolean, comment: String): TourLikeResult {
        val body = buildJsonObject {
            put("rating", if (up) "up" else "down")
            // A blank or whitespace-only comment leaves the key out entirely.
            if (comment.isNotBlank()) put("comment", comment)
        }
        return json.decodeFromString(TourLikeResult.serializer(),
            request("POST", "/api/tours/$id/rating", body))
    }

    /**
     * Turning on sends PUT with an empty object; turning off sends DELETE with no body.
     */
    suspend fun setTourLike(id: Long, on: Boolean): TourLikeResult =
        json.decodeFromString(TourLikeResult.serializer(),
            request(if (on) "PUT" else "DELETE", "/api/tours/$id/like", if (on) JsonObject(emptyMap()) else null))

    suspend fun setTourFavorite(id: Long, on: Boolean): TourFavoriteResult =
        json.decodeFromString(TourFavoriteResult.serializer(),
            request(if (on) "PUT" else "DELETE", "/api/tours/$id/favorite", if (on) JsonObject(emptyMap()) else null))

    /**
     * With the nullable serializer, a literal null body yields null instead of an exception.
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
            if (expiresAt != null) put("expiresAt", expiresAt) else put("expiresAt", JsonNull)
        }))

    /**
     * `updateTour` can return one of two shapes:
     *  - the saved tour itself; or
     *  - `{requested:true, creatorName}` when the change was only requested.
     * Surface both so the UI can show the right toast.
     */
    suspend fun updateTour(id: Long, input: JsonObject): SaveTourOutcome {
        val raw = request("PUT", "/api/tours/$id", input)
        // A response that is not a JSON object throws here instead of returning an outcome.
        val obj = json.parseToJsonElement(raw) as JsonObject
        // Matches both a JSON boolean true and the string "true"; a missing key or any other value
        // means the body is read as the saved tour.
        val requested = (obj["requested"] as? JsonPrimitive)?.content == "true"
        return if (requested) {
            SaveTourOutcome(
                tour = null,
                creatorName = (obj["creatorName"] as? JsonPrimitive)?.content ?: "a készítő",
            )
        } else {
            // Decodes from the already parsed object, so the body is not parsed twice.
            SaveTourOutcome(tour = json.decodeFromJsonElement(Tour.serializer(), obj))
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
 * Every field defaults to null, so an empty object decodes.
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

/**
 * When count or difficultyCount is absent, it decodes as 0.
 */
@Serializable
data class TourLikeResult(
    val on: Boolean,
    val count: Int = 0,
    val yourRating: String? = null,
    /** This caller's difficulty vote (null = none) and the group's mean. */
    val yourDifficulty: Int? = null,
    val avgDifficulty: Double? = null,
    val difficultyCount: Int = 0,
)

/** GET /api/tours/{id}/elevation. */
@Serializable
data class ElevationProfile(
    val gain: Int,
    val loss: Int,
    val max: Int,
    val min: Int,
    /** Sampled cumulative distance (km) per point. */
    val distances: List<Double> = emptyList(),
    /** Altitude in metres per sampled point; [distances] is the matching x-axis. */
    val elevations: List<Int> = emptyList(),
)

/**
 * Result of a PUT /api/tours/{id} call: either the saved tour, or the creator's
 * name when the change was only requested. The UI must surface the difference.
 */
data class SaveTourOutcome(
    val tour: Tour?,
    val creatorName: String? = null,
)
