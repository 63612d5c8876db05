/*
 * Streams the device's own position as Fix values without starting any service, using Play
 * services' fused provider when it is available and the platform GPS provider otherwise. The flow
 * emits the last known location first when one exists, then live updates every five seconds at the
 * earliest, only after about ten metres of movement. Each branch stops its updates in awaitClose,
 * so cancelling the collector unregisters the listener or callback.
 */
package hu.dorretro.ridershare.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import hu.dorretro.ridershare.data.Fix
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Minimum interval in milliseconds, shared by both location paths.
 */
private const val MY_POSITION_MS = 5_000L

/**
 * Csak a saját pozíció – háttérszolgáltatás, szerver és értesítés nélkül.
 * Nincs engedély → üres flow.
 */
fun myPositionUpdates(context: Context): Flow<Fix> = callbackFlow {
    // Without permission the flow closes before awaitClose, so collectors complete at once with no
    // items.
    if (!LocationShareService.hasLocationPermission(context)) {
        close()
        return@callbackFlow
    }
    // Gives collectors a position right away instead of waiting for the first live update; nothing
    // is sent when there is no cached location.
    lastKnownLocation(context)?.let { trySend(it.toFix()) }

    // Without Google Play services the platform's GPS provider gives the fixes.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
        // With no LocationManager the flow also completes empty.
        val lm = context.getSystemService(LocationManager::class.java) ?: run { close(); return@callbackFlow }
        val listener = LocationListener { trySend(it.toFix()) }
        // If the request throws, the failure is ignored and the flow stays open without emitting
        // until it is cancelled.
        runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MY_POSITION_MS, 10f, listener, Looper.getMainLooper()) }
        awaitClose { lm.removeUpdates(listener) }
        // Returns so the fused-provider path below never runs in this branch.
        return@callbackFlow
    }
    val client = LocationServices.getFusedLocationProviderClient(context)
    val cb = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // When a batch holds several locations, only the newest one is forwarded.
            result.lastLocation?.let { trySend(it.toFix()) }
        }
    }
    val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MY_POSITION_MS)
        .setMinUpdateDistanceMeters(10f)
        .build()
    runCatching { client.requestLocationUpdates(req, cb, Looper.getMainLooper()) }
    awaitClose { client.removeLocationUpdates(cb) }
}

/**
 * Speed, heading and accuracy become null when the Location lacks them, rather than taking a
 * default zero value.
 */
internal fun Location.toFix() = Fix(
    lat = latitude,
    lng = longitude,
    speed = if (hasSpeed()) speed.toDouble() else null,
    heading = if (hasBearing()) bearing.toDouble() else null,
    accuracy = if (hasAccuracy()) accuracy.toDouble() else null,
)
