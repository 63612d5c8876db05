/*
 * Serializable named circle: a latitude/longitude center with an integer radius.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyZone(
    val id: Long,
    val name: String,
    val lat: Double,
    val lng: Double,
    val radius: Int,
)
