/*
 * Holds a serializable list of numeric point lists plus a snapped flag.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks either field yields an empty list or false.
 */
@Serializable
data class RoadBlockPreview(
    val points: List<List<Double>> = emptyList(),
    val snapped: Boolean = false,
)
