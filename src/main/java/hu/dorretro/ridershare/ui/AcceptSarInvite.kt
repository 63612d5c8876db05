/*
 * Accepts an operation invitation by calling respondSarInvite with true and the rider's phone,
 * then reports success or the caught error's message in a snackbar.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarMembership

internal suspend fun acceptSarInvite(
    repo: RiderRepository,
    op: SarMembership,
    phone: String,
    snackbar: SnackbarHostState,
    sarInviteBusy: MutableState<Boolean>,
) {
    runCatching { repo.respondSarInvite(op.operationId, true, phone) }
        .onSuccess { snackbar.showSnackbar("🚑 Elfogadtad: ${op.name}") }
        .onFailure { e -> snackbar.showSnackbar(tr(e.message ?: "Hiba történt")) }
    // Reached after either outcome, once the snackbar has been dismissed, so the busy flag clears
    // on failure too.
    sarInviteBusy.value = false
}
