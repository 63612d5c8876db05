/*
 * Deletes the road block held by a delete-block dialog through the API.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import hu.dorretro.ridershare.data.RiderRepository

suspend fun deleteRoadBlockCall(repo: RiderRepository,
                                dialog: Dialog,
                                blocksTick: MutableIntState) {
    repo.api.deleteRoadBlock((dialog as Dialog.DeleteBlock).block.id)
    // Reached only if the delete call returns without throwing, so readers of blocksTick see a
    // change after a completed delete.
    blocksTick.intValue++
}
