package hu.dorretro.ridershare.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.location.Roaming
import hu.dorretro.ridershare.nav.Navigator
import kotlinx.coroutines.CoroutineScope

/** Carries out a navigation or roaming request once the location permission is there. */
internal fun runPending(context: Context, scope: CoroutineScope, navigator: Navigator, snackbar: SnackbarHostState, pending: Pending) {
    val error = when (pending) {
        is Pending.Navigate -> navigator.start(pending.targets, pending.title, pending.mode, pending.tourId, pending.style, pending.followUserId)
        Pending.RemoteRoam, Pending.Roam -> Roaming.set(context, true)
    }
    when {
        error != null -> toast(scope, snackbar, error)
        pending == Pending.RemoteRoam -> toast(scope, snackbar, "📡 Az irányító bekapcsolta a pozíciómegosztásodat")
    }
}
