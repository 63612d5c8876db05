/*
 * Holds a lat and lng pair of doubles, serializable with kotlinx.serialization.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class SarPoint(
    val lat: Double,
    val lng: Double
)
