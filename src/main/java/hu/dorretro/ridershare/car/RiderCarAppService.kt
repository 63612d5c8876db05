package hu.dorretro.ridershare.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * Android Auto / AAOS entry point. Debuggable builds accept any host;
 * otherwise the host is checked against the library's sample allowlist.
 */
class RiderCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        // Infix and binds tighter than !=, so this is (flags and FLAG_DEBUGGABLE) != 0.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        return if (debuggable) {
            // Any host may bind when the build is debuggable.
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // Otherwise only hosts in the library's sample array are accepted.
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session = RiderSession()
}

/**
 * Milliseconds; 2500L is 2.5 seconds.
 */
internal const val POLL_MS = 2500L
internal const val TAG = "RiderCar"
