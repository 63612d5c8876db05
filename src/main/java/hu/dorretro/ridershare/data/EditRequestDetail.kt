/*
 * Holds one edit request for a tour: the proposed tour data, an optional original tour, and a list
 * of changes.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Only id, tourId and proposal have no defaults, so decoding needs them; the other fields use
 * their defaults when absent.
 */
@Serializable
data class EditRequestDetail(
    val id: Long,
    val tourId: Long,
    val tourName: String = "",
    val status: String = "pending",
    val changes: List<String> = emptyList(),
    val original: Tour? = null,
    val proposal: TourProposal,
)
