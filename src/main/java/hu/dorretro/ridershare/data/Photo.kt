/*
 * Holds one photo pinned to a map position, optionally linked to a tour, a user and an
 * sarOperationId.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * When decoding, id, url, lat and lng must be present, and any other missing property falls back
 * to its default.
 */
@Serializable
data class Photo(
    val id: Long,
    val url: String,
    val lat: Double,
    val lng: Double,
    val note: String = "",
    val createdAt: String = "",
    val tourId: Long? = null,
    val tourName: String? = null,
    val userId: Long? = null,
    val userName: String = "",
    val canDelete: Boolean = false,
    val sarOperationId: Long? = null
)
