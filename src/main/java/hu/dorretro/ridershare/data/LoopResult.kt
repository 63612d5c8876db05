package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** POST /api/route/loop: a round trip from the start, as a route and the waypoints it was planned through. */
@Serializable
data class LoopResult(
    val route: Route,
    val waypoints: List<Waypoint> = emptyList(),
)
