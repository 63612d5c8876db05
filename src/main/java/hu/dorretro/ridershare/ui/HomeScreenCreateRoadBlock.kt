/*
 * Creates a drawn road block through the repository API, then clears the draft, increments the
 * blocks tick and shows a toast.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

/** Confirm a drawn road block: create it, reset the draft, bump the blocks tick. */
internal suspend fun homeScreenCreateRoadBlock(
    repo: RiderRepository,
    points: List<List<Double>>,
    reason: String,
    note: String,
    days: Int?,
    blockDraft: MutableState<List<List<Double>>?>,
    blocksTick: MutableIntState,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // If this call throws, the lines below never run, so the draft is kept and the tick stays
    // unchanged.
    repo.api.createRoadBlock(points, reason, note, days)
    blockDraft.value = null
    blocksTick.intValue++
    toast(scope, snackbar, "⛔ Jelölve – az útvonaltervező mostantól kikerüli")
}
