package hu.dorretro.ridershare.location

import android.content.Context
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import kotlinx.coroutines.launch

object Roaming {
    /** Siker esetén `null`, hiba esetén a megjelenítendő üzenet. */
    fun set(context: Context, enabled: Boolean): String? {
        val repo = context.repository
        return if (enabled) {
            if (!LocationShareService.hasLocationPermission(context)) {
                return "Engedélyezd a helyhozzáférést"
            }
            // The sharing flag is set before the service starts and reset below if the start
            // fails, so it does not stay on after a failed start.
            repo.scope.launch { repo.setSharing(true) }
            if (!LocationShareService.start(context)) {
                repo.scope.launch { repo.setSharing(false) }
                return "Nem sikerült elindítani a barangoló módot"
            }
            null
        } else {
            repo.scope.launch {
                repo.setSharing(false)
                // Ha nincs navigált túra, a távoli pozíciókövetést is leállítjuk.
                if (repo.navTourId.value == null) {
                    repo.stopLocationRemote()
                }
            }
            // While navigation is active the service keeps running, and disabling roaming only
            // clears the sharing flag.
            if (!context.navigator.state.value.active) {
                LocationShareService.stop(context)
            }
            null
        }
    }
}
