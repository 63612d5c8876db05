package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** Measured ride peaks and jump data; every field is optional. */
@Serializable
data class RideStats(
    val maxSpeedKmh: Double? = null,
    val maxAccelG: Double? = null,
    val maxBrakeG: Double? = null,
    val maxLateralG: Double? = null,
    val zeroTo50s: Double? = null,       // 0 -> 50 km/h time (s)
    val jumps: Int? = null,
    val longestAirS: Double? = null,     // longest air time on one jump (s)
    val source: String? = null,
    val maxJumpHeightM: Double? = null,  // highest jump (metres)
    val maxJumpLengthM: Double? = null,  // longest jump (metres)
    val jumpList: List<JumpMark>? = null, // individual jumps
    val where: Map<String, List<Double>>? = null,
)
