/*
 * Each request from the flow is ignored if it is null or meant for another user. A matching
 * request is marked applied before anything else. An "on" request starts remote roaming through
 * runPending if location permission is granted; otherwise it raises sarShareAsk so the UI can
 * prompt. An "off" request clears that flag, and if sharing is active it also turns roaming off
 * and tells the user.
 */
package hu.dorretro.ridershare.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarShareRequest
import hu.dorretro.ridershare.location.LocationShareService
import hu.dorretro.ridershare.location.Roaming
import hu.dorretro.ridershare.nav.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

// Applies a dispatcher's request to turn this user's location sharing on or off.
internal class SarShareRequestCollector(
    private val repo: RiderRepository,
    private val context: Context,
    private val scope: CoroutineScope,
    private val navigator: Navigator,
    private val snackbar: SnackbarHostState,
    private val sarShareAsk: MutableState<Boolean>
) : FlowCollector<SarShareRequest?> {
    override suspend fun emit(value: SarShareRequest?) {
        if (value == null) return
        val me = repo.user.value
        // Requests are dropped while repo.user holds no user.
        if (me == null || value.userId != me.id) return
        // This happens before the state checks, so a request counts as applied even when it
        // changes nothing, such as "on" while already sharing.
        repo.markSarShareApplied(value)
        if (value.on) {
            if (!repo.sharing.value) {
                if (LocationShareService.hasLocationPermission(context)) {
                    runPending(context, scope, navigator, snackbar, Pending.RemoteRoam)
                } else {
                    // No permission yet: ask the user first
                    sarShareAsk.value = true
                }
            }
        } else if (repo.sharing.value) {
            sarShareAsk.value = false
            Roaming.set(context, false)
            // Launched separately because showSnackbar suspends until dismissed and would
            // otherwise hold up the collector.
            scope.launch {
                snackbar.showSnackbar("📡 Az irányító kikapcsolta a pozíciómegosztásodat")
            }
        } else {
            // Not sharing and asked to stop: only withdraw any pending permission prompt.
            sarShareAsk.value = false
        }
    }
}
