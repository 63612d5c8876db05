package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.Waypoint

/**
 * Függő navigációs kérés: saját célpontok (Navigate), távoli barangolás (RemoteRoam)
 * vagy saját barangolás (Roam).
 */
sealed interface Pending {
    /**
     * tourId must always be passed, though it may be null; style and followUserId default to null.
     */
    data class Navigate(val targets: List<Waypoint>, val title: String, val mode: String,
                        val tourId: Long?, val style: String? = null,
                        val followUserId: Long? = null) : Pending
    data object RemoteRoam : Pending
    data object Roam : Pending
}
