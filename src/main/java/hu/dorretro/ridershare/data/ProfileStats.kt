/*
 * Serializable profile distance totals and counts; every field defaults to zero, so a field
 * missing from decoded input becomes zero.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStats(
    val totalKm: Double = 0.0,
    val last30DaysKm: Double = 0.0,
    val thisYearKm: Double = 0.0,
    val activeDays: Int = 0,
    val toursCreated: Int = 0,
    val groups: Int = 0,
)
