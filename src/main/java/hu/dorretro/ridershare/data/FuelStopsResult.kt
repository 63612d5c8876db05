/*
 * Serializable fuel-stop result, where each field has a default, so missing keys decode as zero or
 * empty.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelStopsResult(
    val rangeKm: Double = 0.0,
    val distance: Double = 0.0,
    val stops: List<FuelStation> = emptyList(),
    val gaps: List<Double> = emptyList(),
)
