/*
 * Sends text either to the team or as a SAR report, chosen by toTeam, and confirms each with its
 * own toast; a throwing send skips the toast.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendGroupOrSarReport(
    toTeam: Boolean,
    repo: RiderRepository,
    text: String,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    if (toTeam) {
        repo.sendTeamMessage(text)
        toast(scope, snackbar, "👥 Elküldve a csoportnak")
    } else {
        repo.sendSarReport(text)
        toast(scope, snackbar, "📣 Elküldve az irányítónak")
    }
}
