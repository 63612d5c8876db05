package hu.dorretro.ridershare.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** An item in the mesh outbox: a message or a broadcast such as a POI. */
@Serializable
data class MeshOutboxItem(
    val id: Long = 0,
    val kind: String = "msg",
    val toUserId: Long? = null,
    val groupId: Long? = null,
    val text: String? = null,
    val fromName: String? = null,
    val poi: MeshOutPoi? = null,
    @SerialName("positions") val rawPositions: List<List<JsonElement>>? = null,
    val title: String? = null,
    val geometry: List<List<Double>>? = null,
    val distance: Double? = null,
) {
    // Rows that cannot be parsed are skipped.
    val positions: List<MeshOutPos>?
        get() = rawPositions?.mapNotNull { row ->
            runCatching {
                // Quoted and bare values both work because content is read from the primitive. A
                // short row or a nested element throws, and runCatching drops that row.
                fun at(i: Int): String = (row[i] as JsonPrimitive).content
                // The row's age is in seconds and goes through Double, so 12.9 becomes 12; the
                // position keeps whole minutes. Elements past index 4 are ignored.
                MeshOutPos(
                    userId = at(0).toLong(),
                    name = at(1),
                    lat = at(2).toDouble(),
                    lng = at(3).toDouble(),
                    ageMin = at(4).toDouble().toLong() / 60,
                )
            }.getOrNull()
        }
}
