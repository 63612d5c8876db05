/*
 * Saves a fuel range, reports the change in a snackbar message, and then moves the dialog state to
 * the current user's profile. The range and all the UI handles are captured at construction, and
 * the invocation itself takes no arguments.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.User

import kotlinx.coroutines.CoroutineScope

internal class FuelRangeAction(
    private val repo: RiderRepository,
    private val km: Int?,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val userState: State<User?>,
    private val dialogState: MutableState<Dialog?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.setFuelRange(km)
        // A null km produces the "cleared" message instead of a value; for example, km = 120 shows
        // "⛽ Hatótáv: 120 km". When userState holds no user, the dialog state is set to null.
        toast(
            scope, snackbar,
            if (km != null) "⛽ Hatótáv: $km km" else "⛽ Hatótáv törölve"
        )
        // visszatérés a saját profilhoz
        dialogState.value = userState.value?.let { Dialog.Profile(it.id) }
    }
}
