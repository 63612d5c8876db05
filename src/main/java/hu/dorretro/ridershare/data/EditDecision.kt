/*
 * Serializable record pairing a tour edit decision's status with its message and an optional tour.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class EditDecision(
    val id: Long,
    val tourId: Long,
    val status: String,
    val tour: Tour? = null,
    val message: Message
)
