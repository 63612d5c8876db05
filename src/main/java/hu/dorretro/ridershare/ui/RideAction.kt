/*
 * Closed set of actions on rides; Merge alone takes a list, the others act on one ride.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.Ride

sealed interface RideAction {
    data class Rename(val ride: Ride) : RideAction
    data class Delete(val ride: Ride) : RideAction
    data class SaveAsTour(val ride: Ride) : RideAction
    data class Merge(val rides: List<Ride>) : RideAction
}
