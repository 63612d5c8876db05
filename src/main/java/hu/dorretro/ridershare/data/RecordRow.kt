/*
 * Holds one ranked entry with a user, a value, optional measurements and coordinates, mapped by
 * kotlinx.serialization.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from input; rank, user, value, lat and lng must be
 * present.
 */
@Serializable
data class RecordRow(
    val rank: Int,
    val user: RecordUser,
    val me: Boolean = false,
    val value: Double,
    val heightM: Double? = null,
    val lengthM: Double? = null,
    val airS: Double? = null,
    val speedKmh: Double? = null,
    val lat: Double,
    val lng: Double,
    val at: String? = null,
)
