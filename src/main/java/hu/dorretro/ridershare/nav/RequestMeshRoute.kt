/*
 * Fetches a route over the mesh link while publishing download progress. It applies the route only
 * if navigation is still active and the final target is unchanged.
 */
package hu.dorretro.ridershare.nav

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Waypoint

import kotlinx.coroutines.flow.update

internal suspend fun Navigator.requestMeshRoute(
    mesh: RiderRepository.MeshOut,
    points: List<Waypoint>,
    mode: String,
    style: String,
    target: Waypoint
) {
    val route = try {
        mesh.route(points, mode, style) { got, total ->
            _state.update { it.copy(meshRouteProgress = MeshRouteProgress(got, total)) }
        }
    } finally {
        // Runs even when the request throws, so the progress indicator never lingers.
        _state.update { it.copy(meshRouteProgress = null) }
    }
    val cur = _state.value
    if (!cur.active) return
    val last = cur.targets.lastOrNull()
    // Discards the result when the last target lies more than 50 from the requested one, meaning
    // the destination changed while waiting.
    if (last == null || Navigator.distance(last.lat, last.lng, target.lat, target.lng) > 50) return
    if (route == null || route.geometry.size < 2) {
        repo.notice("📻 A rádión nem jött útvonal – légvonalon navigálok.")
        return
    }
    repo.notice("📻 Útvonal a rádión át (egyszerűsített).")
    say("Útvonal megérkezett.")
    val now = repo.myFix.value ?: return
    meshRouteActive = true
    applyRoute(route.copy(recordKm = null), now)
}
