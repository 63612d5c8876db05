package hu.dorretro.ridershare.data

import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// Suspending calls that rename and delete points of interest, read and create road blocks,
// fetch road gates and businesses, and read the message inbox. Each call builds its request
// body and parses the JSON reply.
class ApiClient(private val prefs: Prefs) {

    // ---- Pontok ----

    suspend fun renamePoi(poi: Poi, name: String, category: String?, visibility: String?): Poi {
        val body = buildJsonObject {
            put("name", name)
            // The note is copied from the existing point. Only the name, category and visibility
            // come from the caller, and a null category or visibility is omitted.
            put("note", poi.note)
            if (category != null) put("category", category)
            if (visibility != null) put("visibility", visibility)
        }
        return json.decodeFromString(Poi.serializer(), request("PUT", "/api/pois/${poi.id}", body))
    }

    suspend fun deletePoi(id: Long) {
        request("DELETE", "/api/pois/$id", null)
    }

    // ---- Lezárások ----

    suspend fun roadBlocks(south: Double, west: Double, north: Double, east: Double): List<RoadBlock> {
        // Argument order is west, south, east, north, not the parameter order. Locale.US keeps the
        // decimal point a dot, so a comma-using default locale cannot break the comma-separated
        // list. For example, 19.04021 becomes "19.0402".
        val bbox = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", west, south, east, north)
        val body = request("GET", "/api/blocks?bbox=$bbox", null)
        return json.decodeFromString(ListSerializer(RoadBlock.serializer()), body)
    }

    /** points: lista [lat, lng] párokból. */
    suspend fun createRoadBlock(points: List<List<Double>>, reason: String, note: String, days: Int?): RoadBlock {
        val body = buildJsonObject {
            putJsonArray("points") {
                points.forEach { p ->
                    add(buildJsonObject {
                        // Each pair must hold at least two values, latitude first. A shorter list
                        // throws, and extra values are ignored.
                        put("lat", p[0])
                        put("lng", p[1])
                    })
                }
            }
            put("reason", reason)
            // A blank note is left out of the body rather than sent empty.
            if (note.isNotBlank()) put("note", note)
            if (days != null) put("days", days)
        }
        return json.decodeFromString(RoadBlock.serializer(), request("POST", "/api/blocks", body))
    }

    /** A megadott pontokból álló lezárás előnézete a szerver szerint. */
    suspend fun previewRoadBlock(points: List<List<Double>>): RoadBlockPreview {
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

    suspend fun deleteRoadBlock(id: Long) {
        request("DELETE", "/api/blocks/$id", null)
    }

    // ---- Vállalkozások ----

    /** A vállalkozások térképen megjelenítendő listája. */
    suspend fun businessesMap(): List<RoadGate> {
        val body = request("GET", "/api/businesses/map", null)
        return json.decodeFromString(ListSerializer(RoadGate.serializer()), body)
    }

    // ---- Útkapuk ----

    /** Nyilvános útkapuk a megadott befoglaló téglalapon belül. */
    suspend fun roadGates(south: Double, west: Double, north: Double, east: Double): List<RoadGate> {
        val bbox = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", west, south, east, north)
        val body = request("GET", "/api/pois/public?bbox=$bbox", null)
        return json.decodeFromString(ListSerializer(RoadGate.serializer()), body)
    }

    // ---- Üzenetek ----

    suspend fun inbox(afterId: Long): List<Message> {
        val body = request("GET", "/api/messages?afterId=$afterId", null)
        return json.decodeFromString(ListSerializer(Message.serializer()), body)
    }

    companion object {
        /**
         * Unknown keys in replies are skipped, so extra server fields do not make decoding fail.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
