/*
 * Serializable record of one jump point, with its coordinates, an air value, and an optional time,
 * speed, height and length.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * When decoding, lat, lng and air must be present, while the other fields may be left out and
 * become null.
 */
@Serializable
data class JumpMark(
    val lat: Double,
    val lng: Double,
    val at: Long? = null,
    val air: Double,
    val speed: Double? = null,
    val speedKmh: Double? = null,
    val heightM: Double? = null,
    val lengthM: Double? = null,
)
