package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input and then decode to those defaults.
 */
@Serializable
data class Waypoint(
    val lat: Double,
    val lng: Double,
    val name: String = "",
    /** Ezt a követési pontot egyenes vonalban kell-e elérni az előzőből (ne induljon le útvonalra). */
    val straight: Boolean = false,
)
