package hu.dorretro.ridershare.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient {
    companion object {
        /**
         * Unknown keys are ignored so that extra fields in a response do not make decoding throw.
         * Missing or mistyped fields still throw.
         */
        val json = Json { ignoreUnknownKeys = true }
    }

    suspend fun meshConfig(operationId: Long, sar: Boolean): MeshConfig =
        json.decodeFromString(MeshConfig.serializer(), request("GET", "${meshBase(operationId, sar)}/mesh", null))

    /**
     * sar defaults to true here, while meshConfig requires it. Callers that omit it get the SAR
     * base path.
     */
    suspend fun meshUplink(operationId: Long, events: List<JsonObject>, sar: Boolean = true) {
        request(
            "POST", "${meshBase(operationId, sar)}/mesh/uplink",
            buildJsonObject { put("events", JsonArray(events)) },
        )
    }

    suspend fun sarDrones(operationId: Long): List<SarDrone> =
        json.decodeFromString(
            ListSerializer(SarDrone.serializer()),
            request("GET", "/api/sar/operations/$operationId/drones", null),
        )

    suspend fun sarHeartbeat(operationId: Long): SarHeartbeat =
        json.decodeFromString(SarHeartbeat.serializer(), request("GET", "/api/sar/operations/$operationId/heartbeat", null))

    suspend fun sendSarDrone(operationId: Long, body: JsonObject) {
        request("POST", "/api/sar/operations/$operationId/drones", body)
    }

    suspend fun meshPaths(): List<MeshPath> =
        json.decodeFromString(ListSerializer(MeshPath.serializer()), request("GET", "/api/mesh/routes", null))

    suspend fun meshOutbox(): List<MeshOutboxItem> =
        json.decodeFromString(ListSerializer(MeshOutboxItem.serializer()), request("GET", "/api/mesh/outbox", null))

    /**
     * Sends the same events envelope as meshUplink, but to a route with no operation id.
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
                // A null node is written as an explicit JSON null, so the body always carries the
                // "node" key instead of being an empty object.
                if (node != null) put("node", node) else put("node", JsonNull)
            },
        )
    }

    suspend fun createGroup(name: String): Group =
        json.decodeFromString(Group.serializer(),
            request("POST", "/api/groups", buildJsonObject { put("name", name) }))

    suspend fun joinGroup(inviteCode: String): Group =
        json.decodeFromString(Group.serializer(),
            request("POST", "/api/groups/join", buildJsonObject { put("inviteCode", inviteCode) }))

}
