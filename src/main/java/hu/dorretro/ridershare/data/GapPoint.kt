/*
 * Serializable coordinate with a time string; accuracy defaults to null when absent.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class GapPoint(
    val lat: Double,
    val lng: Double,
    val at: String,
    val accuracy: Int? = null,
)
