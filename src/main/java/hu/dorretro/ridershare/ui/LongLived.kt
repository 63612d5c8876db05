package hu.dorretro.ridershare.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * What runs while the signed-in app is open, until MainActivity's effect is cancelled: location
 * sharing once the repository is ready, the display mode, and the walkie-talkie socket while a
 * SAR rider's app is in the foreground.
 */
suspend fun RiderRepository.startLongLived(context: Context, appForeground: Boolean) = coroutineScope {
    val activity = context as MainActivity
    launch { ReadyLaunchBlock(this@startLongLived, activity)(this) }
    launch { DisplayLaunchBlock(this@startLongLived, activity)(this) }
    launch { SarModeBlock(appForeground, activity)(this) }
}

/** Asks once for location (sharing, navigation) and, from Android 13, notifications (messages). */
fun RiderRepository.maybeOfferPermissions(activity: ComponentActivity) {
    val prefs = activity.getSharedPreferences("permissions", Context.MODE_PRIVATE)
    if (user.value == null || prefs.getBoolean("offered", false)) return
    val wanted = listOfNotNull(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 })
        .filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
    prefs.edit().putBoolean("offered", true).apply()
    if (wanted.isNotEmpty()) ActivityCompat.requestPermissions(activity, wanted.toTypedArray(), 1)
}
