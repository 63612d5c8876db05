/*
 * Deletes the point of interest held by a delete-POI dialog, then bumps blocksTick.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import hu.dorretro.ridershare.data.RiderRepository

suspend fun deletePoiCall(repo: RiderRepository,
                          dialog: Dialog,
                          blocksTick: MutableIntState) {
    repo.deletePoi((dialog as Dialog.DeletePoi).poi)
    blocksTick.intValue++
}
