/*
 * Hands every SAR share request from the repository to one SarShareRequestCollector that holds the
 * navigator, snackbar and sarShareAsk state, so the caller stays suspended for as long as it runs.
 */
package hu.dorretro.ridershare.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.nav.Navigator

import kotlinx.coroutines.CoroutineScope

/**
 * A tárolóból érkező SAR helymegosztási kéréseket gyűjti; a StateFlow gyűjtése
 * sosem ér véget.
 */
internal suspend fun collectSarShareRequests(
    repo: RiderRepository,
    context: Context,
    scope: CoroutineScope,
    navigator: Navigator,
    snackbar: SnackbarHostState,
    sarShareAsk: MutableState<Boolean>,
) {
    // One collector is built per call and reused for each emitted value.
    repo.sarShareRequest.collect(SarShareRequestCollector(repo, context, scope, navigator, snackbar, sarShareAsk))
}
