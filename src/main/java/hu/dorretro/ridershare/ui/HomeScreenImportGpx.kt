/*
 * Reads a picked GPX file as UTF-8 text on the IO dispatcher and imports it as a tour in the
 * current navigation mode. It then selects the tour, opens the tours tab and bumps the fit key
 * before toasting the tour's name and turn count.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import a picked GPX file as a tour, select it and switch to the tours tab. */
internal suspend fun homeScreenImportGpx(
    repo: RiderRepository,
    context: Context,
    uri: Uri,
    navMode: State<String>,
    selectedTourId: MutableState<Long?>,
    tab: MutableState<Tab>,
    fitKey: MutableIntState,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    val gpx =
        withContext(Dispatchers.IO) {
            // A null stream falls through to error, which throws with a translated message, so
            // nothing below runs.
            context.contentResolver.openInputStream(uri)?.use {
                it.readBytes().toString(Charsets.UTF_8)
            }
        } ?: error(tr("A fájl nem olvasható"))
    val tour = repo.importGpx(gpx, navMode.value)
    selectedTourId.value = tour.id
    tab.value = Tab.TOURS
    fitKey.intValue++
    toast(scope, snackbar, "„${tour.name}” importálva – ${tour.route?.turns?.size ?: 0} kanyar")
}
