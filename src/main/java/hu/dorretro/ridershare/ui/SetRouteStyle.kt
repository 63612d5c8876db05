/*
 * Suspend wrapper that passes the route style string to the repository unchanged.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun setRouteStyle(repo: RiderRepository, style: String) {
    repo.setRouteStyle(style)
}
