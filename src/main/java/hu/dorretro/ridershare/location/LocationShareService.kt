/*
 * Runs location sharing as a foreground service with an ongoing notification whose stop action
 * ends it. Once started, coroutines tied to the service lifecycle collect the rider's own position
 * fixes and pass each to onFix. Other coroutines turn incoming messages, new open SAR tasks and
 * SAR invitations into notifications. onFix updates local state first and then sends the fix to
 * the server. A stop intent clears roaming and stops the service, and onDestroy then finishes the
 * ride on the repository's scope.
 */
package hu.dorretro.ridershare.location

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.repository
import kotlinx.coroutines.launch

/**
 * Foreground service of type location: while it runs, each fix goes to the repository's
 * [myFix][hu.dorretro.ridershare.data.RiderRepository.myFix], the ride recorder, the coverage map
 * and the server; new chat messages are notified. Its notification stops it.
 */
class LocationShareService : LifecycleService() {

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.share_channel_name), NotificationManager.IMPORTANCE_LOW))
        // The stop action sends ACTION_STOP back into this service's onStartCommand.
        val stop = PendingIntent.getService(this, 0, Intent(this, LocationShareService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.share_notification_title))
            .setContentText(getString(R.string.share_notification_text))
            .setOngoing(true)
            .addAction(0, getString(R.string.share_stop), stop)
            .build()
        // startForeground must follow a startForegroundService call promptly. The location type is
        // only passed from API 29, where the argument applies; earlier versions get 0.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, note,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        val repo = repository
        // All these collectors are cancelled with lifecycleScope when the service is destroyed.
        lifecycleScope.launch { myPositionUpdates(this@LocationShareService).collect { onFix(it) } }
        lifecycleScope.launch { repo.incoming.collect { MessageNotifier.show(this@LocationShareService, it) } }
        // A new open task is notified once: it is then marked seen for the rider.
        lifecycleScope.launch {
            repo.mySarTasks.collect { tasks ->
                val fresh = tasks.filter { it.isOpen && it.id.toString() !in repo.sarTasksSeen.value }
                fresh.forEach { MessageNotifier.showSarTask(this@LocationShareService, it) }
                if (fresh.isNotEmpty()) repo.markSarTasksSeen(fresh.map { it.id })
            }
        }
        lifecycleScope.launch {
            // HashSet.add returns false for a key already present, so each operationId@updatedAt
            // pair is notified once. A renewed invitation with a new updatedAt notifies again. The
            // set lives only as long as this service instance.
            repo.sarMe.collect { me ->
                me?.operations.orEmpty().filter { it.status == "invited" && invited.add("${it.operationId}@${it.updatedAt}") }
                    .forEach { MessageNotifier.showSarInvite(this@LocationShareService, it) }
            }
        }
    }

    /** Riding ends with the service: the ride is closed and uploaded. */
    override fun onDestroy() {
        val repo = repository
        // This uses repo.scope because lifecycleScope is cancelled on destroy; any failure while
        // finishing is swallowed.
        repo.scope.launch { runCatching { repo.recorder.finish() } }
        super.onDestroy()
    }

    /** Invitations already notified, by operation and time. */
    private val invited = HashSet<String>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent?.action == ACTION_STOP) {
            // Roaming is cleared before stopping, so the stop choice is kept.
            Roaming.set(this, false)
            stopSelf()
        }
        // START_STICKY lets the system recreate the service after a kill, possibly with a null
        // intent, hence intent?.action.
        return START_STICKY
    }

    private suspend fun onFix(fix: Fix) {
        val repo = repository
        repo.myFix.value = fix
        // Recorder failures are ignored, so coverage and sending still run for this fix.
        runCatching { repo.recorder.add(fix) }
        repo.coverage.onFix(fix, repo.offlineMode.value)
        // Local state is updated even without a token; only the upload needs one.
        if (repo.authToken() == null) return
        // A rider who only navigates is followed without being shown as roaming.
        runCatching { repo.api.sendLocation(fix.lat, fix.lng, fix.speed, fix.heading, repo.sharing.value, repo.navTourId.value) }
    }

    companion object {
        private const val CHANNEL_ID = "share"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_STOP = "hu.dorretro.ridershare.STOP_SHARING"

        /**
         * True when either fine or coarse location is granted.
         */
        fun hasLocationPermission(ctx: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

        /** Starts the service; false when Android refuses a foreground start. */
        fun start(ctx: Context): Boolean = runCatching {
            // A thrown refusal becomes false through runCatching.
            ContextCompat.startForegroundService(ctx, Intent(ctx, LocationShareService::class.java))
        }.isSuccess

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LocationShareService::class.java)) }
    }
}
