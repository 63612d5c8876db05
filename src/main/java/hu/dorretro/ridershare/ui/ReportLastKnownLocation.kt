/*
 * Opens an "other" report dialog prefilled with coordinates from lastKnownLocation when they can
 * be read.
 */
package hu.dorretro.ridershare.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.location.lastKnownLocation

private suspend fun reportLastKnownLocation(context: Context, dialog: MutableState<Dialog?>) {
    // Hiba esetén pozíció nélkül nyílik meg a bejelentés.
    val loc = runCatching { lastKnownLocation(context) }.getOrNull()
    // Setting the state shows the dialog; if loc is null, lat and lng are both null.
    dialog.value = Dialog.Report(
        ReportTarget(
            kind = "other",
            lat = loc?.latitude, lng = loc?.longitude,
        )
    )
}
