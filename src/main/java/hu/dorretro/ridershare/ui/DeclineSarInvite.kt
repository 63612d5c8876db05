/*
 * Declines an operation invitation by calling respondSarInvite with false and no phone, showing a
 * snackbar on success or with the error's message.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SarMembership

internal suspend fun declineSarInvite(
    repo: RiderRepository,
    op: SarMembership,
    snackbar: SnackbarHostState,
    sarInviteBusy: MutableState<Boolean>,
) {
    runCatching { repo.respondSarInvite(op.operationId, false) }
        .onSuccess { snackbar.showSnackbar("Elutasítottad a felkérést") }
        .onFailure { e -> snackbar.showSnackbar(tr(e.message ?: "Hiba történt")) }
    // showSnackbar suspends until the message is dismissed, so the busy flag stays set while
    // either snackbar is visible.
    sarInviteBusy.value = false
}
