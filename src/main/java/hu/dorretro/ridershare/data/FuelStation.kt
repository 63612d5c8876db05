/*
 * Serializable record of one fuel station's position, name and optional details.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Only id, lat, lng and name are required when constructing or decoding.
 */
@Serializable
data class FuelStation(
    val id: String,
    val lat: Double,
    val lng: Double,
    val name: String,
    val brand: String? = null,
    val openingHours: String? = null,
    val fuels: List<String> = emptyList(),
    val alongM: Double? = null,
    val offM: Double? = null
)
