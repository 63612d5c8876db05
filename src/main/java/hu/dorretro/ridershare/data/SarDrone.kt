package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** A drone that the riders of a SAR operation reported (GET /api/sar/operations/{id}/drones). */
@Serializable
data class SarDrone(
    val id: String,
    val name: String = "",
    val source: String = "",
    val model: String = "",
    val lat: Double,
    val lng: Double,
    val heading: Double? = null,
    val alt: Double? = null,
    val speed: Double? = null,
    val battery: Int? = null,
    val updatedAt: String = "",
)
