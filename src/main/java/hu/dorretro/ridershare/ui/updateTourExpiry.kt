/*
 * Sets or clears a tour's expiry in the repository and shows a toast for one of three outcomes.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.isExpired

import kotlinx.coroutines.CoroutineScope

suspend fun updateTourExpiry(
    tour: Tour,
    repo: RiderRepository,
    iso: String?,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Read before the write, so it sees the old expiry. An expired tour gets the republished
    // message whatever iso is, even null.
    val wasExpired = tour.isExpired()
    repo.setTourExpiry(tour, iso)
    toast(scope, snackbar, if (wasExpired) "📢 Túra újra közzétéve" else if (iso == null) "Lejárat törölve" else "⏳ Lejárat mentve")
}
