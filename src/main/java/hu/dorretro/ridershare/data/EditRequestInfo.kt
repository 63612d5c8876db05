/*
 * Serializable record of one edit request for a tour.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Input lacking id, tourId or userId fails to decode; other absent fields take their defaults.
 */
@Serializable
data class EditRequestInfo(
    val id: Long,
    val tourId: Long,
    val tourName: String = "",
    val groupId: Long? = null,
    val userId: Long,
    val status: String = "pending",
    val changes: List<String> = emptyList()
)
