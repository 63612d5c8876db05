package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** Point of Interest. */
@Serializable
data class Poi(
    val id: Long,
    val groupId: Long,
    val createdBy: Long,
    val name: String,
    val note: String = "",
    val lat: Double,
    val lng: Double,
    val createdAt: String,
    val category: String? = null,
    val visibility: String = "public",
    val hiddenReason: String? = null,
)
