/*
 * Holds one serializable outcome of deleting a request on a tour.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization maps each property to a key of the same name.
 */
@Serializable
data class DeleteRequestResult(
    val id: Long,
    val tourId: Long,
    val status: String,
    val message: Message
)
