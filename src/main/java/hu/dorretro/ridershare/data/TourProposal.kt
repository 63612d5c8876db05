/*
 * Serializable tour proposal: a name, waypoints and an optional route.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them.
 */
@Serializable
data class TourProposal(
    val name: String = "",
    val waypoints: List<Waypoint> = emptyList(),
    val route: Route? = null,
)
