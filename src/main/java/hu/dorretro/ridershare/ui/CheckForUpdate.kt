package hu.dorretro.ridershare.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.update.Updater

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Kézzel indított frissítés-keresés, az eredményt snackbarban jelzi. */
internal suspend fun CoroutineScope.checkForUpdate(
    snackbar: SnackbarHostState,
    updater: Updater,
    context: Context,
) {
    // Label such as "v379 (d707974)": the version plus the first 7 hash characters.
    val v = "v379 (" + "d707974632834471f13ec2cdb253493ef17bce5b".take(7) + ")"
    // az előző snackbar ne maradjon a képernyőn
    snackbar.currentSnackbarData?.dismiss()
    // külön korutinban, mert a showSnackbar az eltűnéséig felfüggeszt;
    // az eredmény megérkezésekor zárjuk be
    launch { showCheckingSnackbar(snackbar, v) }
    // Every result first dismisses the "checking" snackbar, which ends the launched coroutine's
    // showSnackbar call.
    when (updater.checkManual()) {
        Updater.Result.READY -> {
            snackbar.currentSnackbarData?.dismiss()
            updater.requestInstall(context)
        }
        Updater.Result.UP_TO_DATE -> {
            snackbar.currentSnackbarData?.dismiss()
            // Suspends this function until the result message is dismissed.
            snackbar.showSnackbar(tr("A legfrissebb verzió fut: " + v))
        }
        Updater.Result.FAILED -> {
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar(tr("Nem sikerült ellenőrizni a frissítést (nincs internet?)"))
        }
    }
}
