/*
 * Serializable tour id and favorite flag; a missing favorite decodes as false.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class TourFavoriteResult(
    val id: Long,
    val favorite: Boolean = false,
)
