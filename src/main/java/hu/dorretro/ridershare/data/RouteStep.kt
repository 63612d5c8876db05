/*
 * Serializable route point where lat, lng and type are required, and decoding fills any absent
 * field with its default, such as mode "ride".
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteStep(
    val lat: Double,
    val lng: Double,
    val type: String,
    val modifier: String? = null,
    val exit: Int? = null,
    val name: String = "",
    val distance: Double = 0.0,
    val duration: Double = 0.0,
    val leg: Int = 0,
    val mode: String = "ride",
)
