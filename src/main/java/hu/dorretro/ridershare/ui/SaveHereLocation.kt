/*
 * Opens a new-POI dialog at the device's last known position, or shows a snackbar message when no
 * position is available.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.location.lastKnownLocation
import kotlinx.coroutines.CoroutineScope

/// Use last known location as a POI coordinate.
internal suspend fun saveHereLocation(
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    dialog: MutableState<Dialog?>,
) {
    val loc = lastKnownLocation(context)
    // A null location returns here without touching the dialog state, so any dialog already shown
    // stays as it was.
    if (loc == null) {
        toast(scope, snackbar, "Nem ismert a pozíciód – engedélyezd a helyhozzáférést")
        return
    }
    dialog.value = Dialog.NewPoi(loc.latitude, loc.longitude)
}
