/*
 * Flips a tour's favourite flag in the repository and shows a toast for the new state.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour

import kotlinx.coroutines.CoroutineScope

suspend fun toggleTourFavorite(
    tour: Tour,
    repo: RiderRepository,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Derived from the tour as passed: favorite = true gives next = false and the removal message.
    val next = !tour.favorite
    repo.setTourFavorite(tour, next)
    toast(scope, snackbar, if (next) "⭐ Kedvencekhez adva" else "Kivetted a kedvencek közül")
}
