package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Result of deleting (or requesting deletion of) a tour.
 */
@Serializable
data class DeleteTourResult(
    val ok: Boolean = true,
    val requested: Boolean = false,
    val creatorName: String? = null
)
