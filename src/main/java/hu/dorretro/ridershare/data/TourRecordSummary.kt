/*
 * Carries a serializable summary of three integer counts and four optional best measurements.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Fields absent when decoding default to zero counts and null bests.
 */
@Serializable
data class TourRecordSummary(
    val jumps: Int = 0,
    val spots: Int = 0,
    val riders: Int = 0,
    val bestHeightM: Double? = null,
    val bestLengthM: Double? = null,
    val bestBrakeG: Double? = null,
    val bestLateralG: Double? = null,
)
