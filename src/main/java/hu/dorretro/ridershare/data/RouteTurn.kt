/*
 * Serializable route turn point, with default severity, modifier and angle.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteTurn(
    val lat: Double,
    val lng: Double,
    val severity: String = "green",
    val modifier: String? = null,
    val angle: Double = 0.0
)
