package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** Elevation statistics together with the profile points. */
@Serializable
data class ElevationProfile(
    val distance: Double = 0.0,
    val ascent: Int = 0,
    val descent: Int = 0,
    val min: Int = 0,
    val max: Int = 0,
    val points: List<List<Double?>> = emptyList(),
)
