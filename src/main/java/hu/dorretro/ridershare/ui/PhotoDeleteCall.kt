/*
 * Deletes the photo shown in a photo-view dialog through the API, then bumps blocksTick and shows
 * a confirmation snackbar.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

suspend fun deletePhotoCall(repo: RiderRepository,
                            dialog: Dialog,
                            blocksTick: MutableIntState,
                            scope: CoroutineScope,
                            snackbar: SnackbarHostState) {
    // The cast throws unless dialog is a Dialog.PhotoView.
    repo.api.deletePhoto((dialog as Dialog.PhotoView).photo.id)
    blocksTick.intValue++
    toast(scope, snackbar, "Fotó törölve")
}
