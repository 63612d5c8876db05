/*
 * Serializable ride keyed by uid, holding points as lists of doubles, a final flag defaulting to
 * false, and optional stats.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordedRide(
    val uid: String,
    val points: List<List<Double>>,
    val final: Boolean = false,
    val stats: RideStats? = null,
)
