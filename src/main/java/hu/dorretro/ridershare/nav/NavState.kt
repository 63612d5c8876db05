package hu.dorretro.ridershare.nav

import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.RouteStep
import hu.dorretro.ridershare.data.Waypoint

/** Snapshot of the current navigation guidance. */
data class NavState(
    val active: Boolean = false,
    val title: String = "",
    val tourId: Long? = null,
    /** Routing profile of the plan, "bike" by default. */
    val mode: String = "bike",
    /** Optional style kind. Null when unknown. */
    val style: String? = null,
    /** Destinations of this navigation. */
    val targets: List<Waypoint> = emptyList(),
    val route: Route? = null,
    /** Next maneuver. */
    val nextStep: RouteStep? = null,
    /** The maneuver after [nextStep]. */
    val afterStep: RouteStep? = null,
    /** Distance to [nextStep]. */
    val distanceToStep: Double = 0.0,
    val remainingDistance: Double = 0.0,
    val remainingSeconds: Double = 0.0,
    val loading: Boolean = false,
    val error: String? = null,
    /** True once the destination is reached. */
    val arrived: Boolean = false,
    val voice: Boolean = true,
    /** Id of the user being followed, if any. */
    val followUserId: Long? = null,
    /** Mesh-route progress, if any. */
    val meshRouteProgress: MeshRouteProgress? = null,
)
