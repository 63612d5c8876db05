/*
 * Click action for the waypoint at i. It builds a new list with swap against the previous index (i
 * = 3 pairs with 2) and passes that list to change, together with the history, position and dirty
 * holders.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.Waypoint

internal class MoveWaypointUp(
    private val i: Int,
    private val waypoints: MutableState<List<Waypoint>>,
    private val history: MutableState<List<List<Waypoint>>>,
    private val hpos: MutableIntState,
    private val dirty: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        change (waypoints, history, hpos, dirty, swap(waypoints.value, i, i - 1))
    }
}
