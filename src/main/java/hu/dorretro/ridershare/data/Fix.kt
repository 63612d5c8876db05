/*
 * Holds one position sample with optional speed, heading and accuracy readings.
 */
package hu.dorretro.ridershare.data

/**
 * When no time is passed, it is set to the wall-clock milliseconds at construction.
 */
data class Fix(
    val lat: Double,
    val lng: Double,
    val speed: Double?,
    val heading: Double?,
    val accuracy: Double?,
    val time: Long = System.currentTimeMillis(),
)
