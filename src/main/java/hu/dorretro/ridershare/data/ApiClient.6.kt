package hu.dorretro.ridershare.data

import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ApiClient {
    companion object {
        /**
         * ignoreUnknownKeys lets responses carry fields the models don't declare without decoding
         * failing.
         */
        val json = Json { ignoreUnknownKeys = true }
    }

    /** Fuel stations inside a bounding box. */
    suspend fun fuelInArea(south: Double, west: Double, north: Double, east: Double): List<FuelStation> {
        // The bbox order is south, west, north, east.
        val path = "/api/fuel?bbox=" + listOf(south, west, north, east)
            .joinToString(",") { "%.4f".format(Locale.US, it) }
        return json.decodeFromString(ListSerializer(FuelStation.serializer()), request("GET", path, null))
    }

    /** Fuel stations within a radius of the route geometry. */
    suspend fun fuelAlongRoute(geometry: List<List<Double>>, radius: Int = 1000): List<FuelStation> {
        val body = buildJsonObject {
            put("radius", radius)
            // Only the first two values of each point are sent, and a shorter point throws
            // IndexOutOfBoundsException. Empty geometry sends an empty array.
            putJsonArray("geometry") { for (p in geometry) addJsonArray { add(p[0]); add(p[1]) } }
        }
        return json.decodeFromString(ListSerializer(FuelStation.serializer()), request("POST", "/api/fuel/route", body))
    }

    /** Fuel stops along the given route geometry, optionally for a range in km. */
    suspend fun fuelStops(geometry: List<List<Double>>, rangeKm: Int? = null): FuelStopsResult {
        val body = buildJsonObject {
            // A null range omits the key rather than sending null.
            if (rangeKm != null) put("rangeKm", rangeKm)
            putJsonArray("geometry") { for (p in geometry) addJsonArray { add(p[0]); add(p[1]) } }
        }
        return json.decodeFromString(FuelStopsResult.serializer(), request("POST", "/api/route/fuel-stops", body))
    }

    /** Groups listed in the directory. */
    suspend fun directory(): List<DirectoryGroup> {
        return json.decodeFromString(ListSerializer(DirectoryGroup.serializer()), request("GET", "/api/groups/directory", null))
    }

    /** Request to join a group, with a message. */
    suspend fun requestJoin(groupId: Long, text: String): JoinRequestResult {
        return json.decodeFromString(
            JoinRequestResult.serializer(),
            request("POST", "/api/groups/" + groupId + "/join-request", buildJsonObject { put("text", text) }))
    }

    /** Turns sharing on or off for a group. */
    suspend fun setGroupShare(groupId: Long, share: Boolean): Group {
        return json.decodeFromString(
            Group.serializer(),
            request("PUT", "/api/groups/" + groupId + "/share", buildJsonObject { put("share", share) }))
    }

    /** Marks the group as entered. */
    suspend fun enterGroup(groupId: Long): Group {
        return json.decodeFromString(
            Group.serializer(),
            request("POST", "/api/groups/" + groupId + "/enter", buildJsonObject { }))
    }

}
