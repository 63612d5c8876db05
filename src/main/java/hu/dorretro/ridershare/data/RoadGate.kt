/*
 * Holds one named map point, given by latitude and longitude, with optional note, category,
 * creator and business details.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Only id, name, lat and lng must be present when decoding; any absent field takes its default, so
 * category becomes "gate".
 */
@Serializable
data class RoadGate(
    val id: Long,
    val groupId: Long = 0L,
    val name: String,
    val note: String = "",
    val category: String? = "gate",
    val lat: Double,
    val lng: Double,
    val createdAt: String = "",
    val createdByName: String = "",
    val business: BusinessInfo? = null
)
