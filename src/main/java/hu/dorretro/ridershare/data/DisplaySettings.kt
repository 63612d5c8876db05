package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding data with missing keys still succeeds.
 */
@Serializable
data class DisplaySettings(
    val enabled: Boolean = false,
    val scale: Float = 1.3f,
    /** Per-edge percentages; by default only the bottom edge is set (18). */
    val topPercent: Int = 0,
    val bottomPercent: Int = 18,
    val leftPercent: Int = 0,
    val rightPercent: Int = 0,
    val keepScreenOn: Boolean = true,
    val landscape: Boolean = false
)
