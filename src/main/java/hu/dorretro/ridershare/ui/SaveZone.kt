/*
 * Saves the zone from an EditZone dialog, creating or updating it, then shows a snackbar with its
 * name and radius label.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun saveZone(
    dialog: Dialog,
    repository: RiderRepository,
    name: String,
    radius: Int,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    val d = dialog as Dialog.EditZone
    val zone = d.zone
    // A null zone means a new zone; only then are the dialog's lat and lng used.
    if (zone == null) {
        repository.createPrivacyZone(name, d.lat, d.lng, radius)
    } else {
        repository.updatePrivacyZone(zone, name, radius)
    }
    // Launched so waiting for dismissal doesn't hold up the caller.
    scope.launch {
        snackbar.showSnackbar("🔒 „$name” mentve – ${zoneRadiusLabel(radius)} körzetben rejtve vagy")
    }
}
