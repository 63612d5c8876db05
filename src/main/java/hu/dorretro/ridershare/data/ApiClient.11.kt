package hu.dorretro.ridershare.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ApiClient {

    companion object {
        /**
         * Shared parser for every response: unknown fields are ignored, a missing nullable field
         * reads as null, and a null or unknown value for a field with a default takes that default
         * instead of failing.
         */
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
        }
    }

    /**
     * Merges the signed-in rider's recorded rides with the given [ids] into a
     * single one server-side, named [name] when it is given, and returns it.
     */
    suspend fun mergeRides(ids: List<Long>, name: String? = null): Ride {
        val body = buildJsonObject {
            // Ids are sent in the given order, duplicates included.
            putJsonArray("ids") { ids.forEach { add(it) } }
            if (name != null) put("name", name)
        }
        return json.decodeFromString(Ride.serializer(), request("POST", "/api/me/rides/merge", body))
    }

    /** Deletes one of the signed-in rider's recorded rides. */
    suspend fun deleteRide(id: Long) {
        request("DELETE", "/api/me/rides/$id", null)
    }

    /**
     * Publishes one of the signed-in rider's recorded rides as a tour in the
     * given group. Returns the new tour.
     */
    suspend fun rideToTour(id: Long, groupId: Long, name: String?, description: String?): Tour {
        val body = buildJsonObject {
            put("groupId", groupId)
            // Unlike the other bodies here, a null name or description is still sent, as an
            // explicit JSON null, not left out.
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
            // Each option becomes a JSON boolean; an empty map sends an empty object.
            put("options", JsonObject(options.mapValues { JsonPrimitive(it.value) }))
            putJsonArray("waypoints") {
                points.forEach { p ->
                    add(buildJsonObject {
                        put("lat", p.lat); put("lng", p.lng)
                        // Only true is written, so ordinary points carry just lat and lng.
                        if (p.straight) put("straight", true)
                    })
                }
            }
        }
        return json.decodeFromString(Route.serializer(), request("POST", "/api/route", body))
    }

    suspend fun locations(groupId: Long): List<RiderLocation> =
        json.decodeFromString(ListSerializer(RiderLocation.serializer()), request("GET", "/api/groups/$groupId/locations", null))

    suspend fun pois(groupId: Long): List<Poi> =
        json.decodeFromString(ListSerializer(Poi.serializer()), request("GET", "/api/groups/$groupId/pois", null))

    /** Adds a point of interest to the group; a blank [note] is left out. */
    suspend fun createPoi(groupId: Long, name: String, lat: Double, lng: Double, category: String? = null, note: String = "", visibility: String? = null): Poi {
        val body = buildJsonObject {
            put("name", name); put("lat", lat); put("lng", lng)
            category?.let { put("category", it) }
            // A whitespace-only note counts as blank and is left out too.
            if (note.isNotBlank()) put("note", note)
            visibility?.let { put("visibility", it) }
        }
        return json.decodeFromString(Poi.serializer(), request("POST", "/api/groups/$groupId/pois", body))
    }

}
