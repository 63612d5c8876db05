package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * geometry has no default, so decoding fails without it; every other field falls back when absent.
 */
@Serializable
data class Route(
    val geometry: List<List<Double>>,
    val distance: Double? = null,
    val duration: Double? = null,
    val steps: List<RouteStep> = emptyList(),
    val footSegments: List<List<List<Double>>> = emptyList(),
    val footDistance: Double? = null,
    val warning: String? = null,
    val offline: Boolean = false,
    val manualSegments: List<List<List<Double>>> = emptyList(),
    val track: Boolean = false,
    val turns: List<RouteTurn> = emptyList(),
    /** Kilometres of the route that count for records; none for a route heard over the mesh. */
    val recordKm: Double? = null,
)
