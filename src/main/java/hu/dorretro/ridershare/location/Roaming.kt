/*
 * Turns location sharing ("roaming") on or off and looks up the device's latest position. On
 * enable, set checks permission, stores the sharing flag and starts LocationShareService,
 * returning a message on failure and null on success. On disable, set clears the flag and stops
 * the service unless navigation is active. lastKnownLocation tries the repository's stored fix
 * first, then platform or fused providers.
 */
package hu.dorretro.ridershare.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object Roaming {
    /** Siker esetén `null`, hiba esetén a megjelenítendő üzenet. */
    fun set(context: Context, enabled: Boolean): String? {
        val repo = context.repository
        return if (enabled) {
            if (!LocationShareService.hasLocationPermission(context)) {
                return "Engedélyezd a helyhozzáférést"
            }
            // The flag is written in a coroutine, so set returns before it is stored; a failed
            // service start launches a second write turning it back off.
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
            // The service stops only when the navigator reports no active state; otherwise it
            // keeps running.
            if (!context.navigator.state.value.active) {
                LocationShareService.stop(context)
            }
            null
        }
    }
}

/** A saját legutóbbi pozíció a tárolóból, különben a fused location provider
 *  utolsó ismert vagy aktuális helye; engedély hiányában `null`. */
suspend fun lastKnownLocation(context: Context): Location? {
    if (!LocationShareService.hasLocationPermission(context)) return null
    // A stored fix wins; the returned Location carries only latitude and longitude.
    context.repository.myFix.value?.let { fix ->
        return Location("ridershare").apply {
            latitude = fix.lat
            longitude = fix.lng
        }
    }
    // Without Play services, the platform GPS provider's cached fix is used, and any exception
    // becomes null.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
        return runCatching { context.getSystemService(LocationManager::class.java)?.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
    }
    val client = LocationServices.getFusedLocationProviderClient(context)
    // A null or failed cached fused location leads to a fresh high-accuracy request with no
    // cancellation token.
    return runCatching { client.lastLocation.await() }.getOrNull()
        ?: runCatching { client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await() }
            .getOrNull()
}
