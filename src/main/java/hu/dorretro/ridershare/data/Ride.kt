package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * A recorded ride as the server keeps it (GET /api/me/rides): its track as [lat, lng, t] points
 * and what was measured on it. Only id is required.
 */
@Serializable
data class Ride(
    val id: Long,
    val name: String = "",
    val startedAt: String = "",
    val endedAt: String = "",
    val distanceKm: Double = 0.0,
    val points: List<List<Double>> = emptyList(),
    val stats: RideStats? = null,
)
