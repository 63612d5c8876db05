@file:JvmName("RoamingKt")

package hu.dorretro.ridershare.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import hu.dorretro.ridershare.repository
import kotlinx.coroutines.tasks.await

/** A saját legutóbbi pozíció a tárolóból, különben a fused location provider
 *  utolsó ismert vagy aktuális helye; engedély hiányában `null`. */
suspend fun lastKnownLocation(context: Context): Location? {
    if (!LocationShareService.hasLocationPermission(context)) return null
    context.repository.myFix.value?.let { fix ->
        return Location("ridershare").apply {
            latitude = fix.lat
            longitude = fix.lng
        }
    }
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
        return runCatching { context.getSystemService(LocationManager::class.java)?.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
    }
    val client = LocationServices.getFusedLocationProviderClient(context)
    // Errors count as no location. An empty last location triggers a fresh high-accuracy request,
    // and null results when both give nothing.
    return runCatching { client.lastLocation.await() }.getOrNull()
        ?: runCatching { client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await() }
            .getOrNull()
}
