/*
 * Holds one road block record that kotlinx.serialization can encode and decode.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Only id and reason must be present when decoding; every other field falls back to its default,
 * and until and createdBy may be null.
 */
@Serializable
data class RoadBlock(
    val id: Long,
    val reason: String,
    val reasonLabel: String = "",
    val note: String = "",
    val points: List<List<Double>> = emptyList(),
    val until: String? = null,
    val createdAt: String = "",
    val createdBy: Long? = null,
    val createdByName: String = "",
    val canDelete: Boolean = false,
)
