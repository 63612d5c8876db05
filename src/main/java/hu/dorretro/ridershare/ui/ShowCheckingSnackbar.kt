/*
 * Shows the "checking for update" message with the version; checkForUpdate launches it and
 * dismisses it.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.tr

internal suspend fun showCheckingSnackbar(snackbar: SnackbarHostState, version: String) {
    snackbar.showSnackbar(tr("Frissítés keresése… Jelenlegi: " + version))
}
