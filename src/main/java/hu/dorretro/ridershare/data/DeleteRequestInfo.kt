package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

// A request to delete a tour.
@Serializable
data class DeleteRequestInfo(
    val id: Long,
    val tourId: Long,
    val tourName: String = "",
    val groupId: Long? = null,
    val userId: Long,
    val status: String = "pending",
)
