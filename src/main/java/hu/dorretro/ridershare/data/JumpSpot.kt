/*
 * Serializable record of one jump location: coordinates, jump and rider counts, and best height
 * and length.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Input lacking bestLengthM still decodes, with it set to 0.0.
 */
@Serializable
data class JumpSpot(
    val lat: Double,
    val lng: Double,
    val jumps: Int,
    val riders: Int,
    val bestHeightM: Double,
    val bestLengthM: Double = 0.0,
)
