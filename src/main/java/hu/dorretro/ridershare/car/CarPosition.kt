package hu.dorretro.ridershare.car

import android.content.Context
import android.location.Location

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import hu.dorretro.ridershare.location.LocationShareService

import kotlinx.coroutines.tasks.await

/** The car-side copy of the device position, read from the fused location provider. */
object CarPosition {
    /** Freshest known position (null until the first successful read). */
    @Volatile var last: Location? = null
        private set

    /** Reads the last known fix and updates [last]; returns null without location permission. */
    suspend fun update(context: Context): Location? {
        if (!LocationShareService.hasLocationPermission(context)) return null
        val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        return try {
            // A null fix, for example before any fix exists, keeps the previous position instead
            // of replacing it with null.
            client.lastLocation.await() ?: last
        } catch (_: Throwable) {
            // Any failure also falls back to the previous position.
            last
        }.also { if (it != null) last = it }
    }

}
