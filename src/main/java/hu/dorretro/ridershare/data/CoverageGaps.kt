package hu.dorretro.ridershare.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.File
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

// Local store-and-forward for the coverage map. Points recorded without network accumulate
// in a file and are uploaded once connectivity returns.
class CoverageGaps(private val context: Context) {
    private val file = File(context.filesDir, "coverage-gaps.json")
    private val serializer: KSerializer<List<GapPoint>> = ListSerializer(GapPoint.serializer())
    private var last: Fix? = null
    private var lastFlush = 0L

    /**
     * A missing or unparsable file reads as empty, so the next write replaces it.
     */
    private fun read(): List<GapPoint> = runCatching {
        ApiClient.json.decodeFromString(serializer, file.readText())
    }.getOrElse { emptyList() }

    private fun write(list: List<GapPoint>) {
        runCatching {
            // Only the newest 3000 points are kept; older ones are discarded on each write.
            file.writeText(ApiClient.json.encodeToString(serializer, list.takeLast(3000)))
        }
    }

    fun online(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // True when the radio reports no usable signal (level 0-1) or the level can't be read.
    // Airplane mode doesn't count as a gap.
    private fun noSignal(): Boolean {
        if (Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0) return false
        // Before Android P the level isn't read here, so every fix counts as no signal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return true
        return runCatching { tm.signalStrength?.level }.getOrNull()?.let { it <= 1 } ?: true
    }

    // Persist a fix only while the phone is offline and the radio has no signal.
    fun onFix(fix: Fix, offline: Boolean) {
        // A true offline flag skips the connectivity check entirely.
        if (!offline && online()) return
        if (!noSignal()) return
        // Skip fixes with poor accuracy.
        if ((fix.accuracy ?: 0.0) > 100.0) return
        // Drop fixes within a minute and ~100 m of the last stored one.
        val prev = last
        if (prev != null && fix.time - prev.time < 60_000 &&
            distanceMeters(prev.lat, prev.lng, fix.lat, fix.lng) < 100) return
        last = fix
        write(read() + GapPoint(fix.lat, fix.lng, Instant.ofEpochMilli(fix.time).toString(), fix.accuracy?.toInt()))
    }

    // Upload buffered points; throttled to at most once every two minutes.
    suspend fun flush(api: ApiClient) {
        val now = System.currentTimeMillis()
        if (now - lastFlush < 120_000) return
        // The throttle is stamped before the upload, so a failed or offline attempt still waits
        // two minutes before retrying.
        lastFlush = now
        val pts = read()
        if (pts.isNotEmpty() && online()) {
            val ok = runCatching { api.coverageGaps(pts) }.isSuccess
            // Re-read instead of reusing pts: points appended while the upload was suspended sit
            // after the uploaded prefix and are kept.
            if (ok) write(read().drop(pts.size))
        }
    }

    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2).let { it * it }
        // Haversine on a spherical Earth: 0.001° of latitude gives about 111 m.
        return 2 * r * asin(sqrt(a))
    }
}
