/*
 * Opens an edit request for comparison: it loads the request's detail, then clears the tour and
 * ride selection, switches to the map tab and bumps fitKey.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.EditRequestDetail
import hu.dorretro.ridershare.data.Ride
import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun openEditRequest(
    repo: RiderRepository,
    id: Long,
    compare: MutableState<EditRequestDetail?>,
    selectedTourId: MutableState<Long?>,
    shownRide: MutableState<Ride?>,
    tab: MutableState<Tab>,
    fitKey: MutableIntState,
) {
    // The load runs first, so if it throws, none of the other state changes.
    compare.value = repo.editRequestDetail(id)
    selectedTourId.value = null
    shownRide.value = null
    tab.value = Tab.MAP
    // Incremented rather than set, so the key changes on every call.
    fitKey.intValue++
}
