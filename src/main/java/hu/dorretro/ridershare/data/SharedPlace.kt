/*
 * Serializable shared place record holding an id, a name and latitude/longitude coordinates.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlace(
    val id: Long,
    val name: String,
    val note: String = "",
    /** Opcionális kategória. */
    val category: String? = null,
    val lat: Double,
    val lng: Double,
    val by: String? = null,
    val url: String = "",
)
