/*
 * Estimates ride records (top speed, peak acceleration, braking and cornering g, 0–50 km/h time,
 * jump count and longest airtime) from GPS fixes passed to onFix and from accelerometer events
 * received between start() and stop(). Both input paths update the same record fields under the
 * object's monitor, and they share lastFix and lastMovingAt so that jumps count only while moving.
 * Record locations are kept in `where` and jump details in jumpList. snapshot() rounds everything
 * into a RideStats, reset() clears the state or reloads it from a stored RideStats, and text()
 * renders a RideStats as one summary line.
 */
package hu.dorretro.ridershare.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Menet-mérő (béta): GPS-ből és gyorsulásmérőből becsüli a vezetési rekordokat,
 * és megjegyzi, hol születtek.
 */
class RideStatsMeter(context: Context) : SensorEventListener {

    /**
     * One accepted fix: t in milliseconds, v in m/s (compared against 50/3.6), heading in degrees
     * (differences are wrapped into ±180).
     */
    private data class Sample(val t: Long, val v: Double, val heading: Double?)

    private val sensors = context.getSystemService(SensorManager::class.java)

    /**
     * Kept in m/s; snapshot() converts it to km/h.
     */
    private var maxSpeed = 0.0
    private var maxAcc = 0.0
    private var maxBrake = 0.0
    private var maxLat = 0.0
    /**
     * Null until a standing start reaches 50 km/h; after that it keeps the shortest time.
     */
    private var zeroTo50: Double? = null
    private var jumps = 0
    private var longestAir = 0.0
    /**
     * Time of the latest fix under 1 m/s; cleared after 30 s or once 50 km/h is reached.
     */
    private var stoppedAt: Long? = null
    /**
     * Sensor timestamp in nanoseconds when free fall began; 0 means not airborne.
     */
    private var airStart = 0L
    private val recent = ArrayDeque<Sample>()
    /** Hol születtek a rekordok (kulcs → [lat, lng]). */
    private val where = HashMap<String, List<Double>>()
    /** Az ugrások helye és adatai (legfeljebb 300). */
    private val jumpList = ArrayList<JumpMark>()
    private var lastFix: Fix? = null
    /** Utoljára ekkor volt 3 m/s feletti a sebesség — ugrást csak mozgás közben számolunk. */
    private var lastMovingAt = 0L
    private var listening = false

    /** Nullázás, vagy folytatás korábbi tárolt értékekből. */
    @Synchronized
    fun reset(from: RideStats? = null) {
        recent.clear()
        // Stored km/h goes back to m/s, e.g. 72 km/h → 20 m/s.
        maxSpeed = from?.maxSpeedKmh?.let { it / 3.6 } ?: 0.0
        maxAcc = from?.maxAccelG ?: 0.0
        maxBrake = from?.maxBrakeG ?: 0.0
        maxLat = from?.maxLateralG ?: 0.0
        zeroTo50 = from?.zeroTo50s
        jumps = from?.jumps ?: 0
        longestAir = from?.longestAirS ?: 0.0
        // Only the records are restored; any standing start, airtime or fix in progress starts
        // fresh.
        stoppedAt = null; airStart = 0L; lastFix = null
        where.clear()
        from?.where?.let { where.putAll(it) }
        jumpList.clear()
        from?.jumpList?.let { jumpList.addAll(it) }
    }

    @Synchronized
    fun onFix(fix: Fix) {
        // A fix without speed is ignored entirely and does not update lastFix either.
        val v = fix.speed ?: return
        // Elutasított fix: gyanús sebesség vagy pontatlan helymegállapítás.
        if (v < 0.0 || v > 85.0) return
        // A missing accuracy counts as 0, so the fix passes this check.
        if ((fix.accuracy ?: 0.0) > 25.0) return
        val t = fix.time
        if (v > 3.0) lastMovingAt = t
        lastFix = fix
        // Hely a rekordokhoz (6 tizedesre kerekítve).
        val place = listOf(Math.round(fix.lat * 1e6) / 1e6, Math.round(fix.lng * 1e6) / 1e6)

        // Végsebesség.
        if (v > maxSpeed) { maxSpeed = v; where["maxSpeed"] = place }

        // Gyorsulás/fékezés a legalább 1,5 s-mal korábbi minta sebességéből.
        recent.addLast(Sample(t, v, fix.heading))
        while (recent.isNotEmpty() &&
            t - recent.first().t > 4000) recent.removeFirst() // 4 s-nál régebbi minták kidobása
        // After trimming, this is the oldest sample at least 1.5 s old, so the baseline dt is
        // between 1.5 and 4 s and as long as possible.
        val prev = recent.firstOrNull { t - it.t >= 1500 }
        if (prev != null) {
            val dtS = (t - prev.t) / 1000.0
            // Example: 10 → 20 m/s over 2 s gives 5 m/s² ≈ 0.51 g; a negative value is treated as
            // braking.
            val accelG = ((v - prev.v) / dtS) / 9.81
            // Fizikailag valószínűtlen (zajos) értékek kiszűrése.
            if (abs(accelG) <= 1.5) {
                if (accelG > maxAcc) { maxAcc = accelG; where["maxAccel"] = place }
                if (-accelG > maxBrake) { maxBrake = -accelG; where["maxBrake"] = place }
            }
            // Kanyar-G: adott sebesség × szögsebesség.
            val h1 = prev.heading; val h2 = fix.heading
            if (h1 != null && h2 != null && v >= 4.0 && prev.v >= 4.0) {
                // Wrapping takes the shorter turn, e.g. 350° → 10° gives −340, which becomes +20.
                var dh = h2 - h1
                while (dh > 180) dh -= 360
                while (dh < -180) dh += 360
                val omega = Math.toRadians(abs(dh)) / dtS          // rad/s
                // Mean speed times yaw rate; e.g. 15 m/s turning 20° in 2 s gives ω ≈ 0.175 rad/s,
                // 2.62 m/s², ≈ 0.27 g.
                val lateralG = ((prev.v + v) / 2 * omega) / 9.81
                if (lateralG <= 2.0 && lateralG > maxLat) { maxLat = lateralG; where["maxLateral"] = place }
            }
        }

        // 0–50 km/h: állásból indulás mérése (megállás ≤30 mp-en belül).
        if (v < 1.0) stoppedAt = t
        stoppedAt?.let { st ->
            if (t - st > 30_000) { stoppedAt = null }
            else if (v >= 50.0 / 3.6) {
                val secs = (t - st) / 1000.0
                // Times under 1.5 s are discarded.
                if (secs >= 1.5 && (zeroTo50 == null || secs < zeroTo50!!)) zeroTo50 = secs
                stoppedAt = null
            }
        }
    }

    fun start() {
        if (listening) return
        val sensorManager = sensors ?: return
        val acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        // listening takes the registration result, so a failed registration leaves it false and
        // start() can try again.
        listening = sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (!listening) return
        sensors?.unregisterListener(this)
        listening = false
    }

    @Synchronized
    override fun onSensorChanged(e: SensorEvent) {
        // Magnitude of the acceleration vector in g: about 1 at rest, and below 0.35 it is treated
        // as free fall.
        val g = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]) / 9.81
        // Wall-clock milliseconds, compared with lastMovingAt and fix.time; the event's nanosecond
        // timestamp is used only for the airtime length.
        val now = System.currentTimeMillis()
        if (g < 0.35) {
            if (airStart == 0L) airStart = e.timestamp
        } else if (airStart != 0L) {
            val air = (e.timestamp - airStart) / 1e9
            airStart = 0L
            // Csak ha 5 mp-en belül mozogtunk, és a levegőidő 0,2–3 s közé esik.
            val movingRecently = now - lastMovingAt < 5_000
            if (movingRecently && air in 0.2..3.0) {
                jumps += 1
                if (air > longestAir) longestAir = air
                // Az ugrás helye csak friss (10 s-on belüli) fixből kerül a listába.
                val f = lastFix
                // At most 300 jump entries are kept, but jumps and longestAir keep counting beyond
                // that.
                if (f != null && now - f.time < 10_000 && jumpList.size < 300) {
                    jumpList.add(JumpMark(
                        Math.round(f.lat * 1e6) / 1e6,
                        Math.round(f.lng * 1e6) / 1e6,
                        now,
                        round2(air),
                        f.speed?.let { s -> Math.round(s * 10) / 10.0 } ?: 0.0,
                    ))
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    @Synchronized
    fun snapshot(): RideStats = RideStats(
        maxSpeedKmh = Math.round(maxSpeed * 3.6).toDouble().takeIf { it > 0 },
        maxAccelG = round2(maxAcc).takeIf { it > 0 },
        maxBrakeG = round2(maxBrake).takeIf { it > 0 },
        maxLateralG = round2(maxLat).takeIf { it > 0 },
        zeroTo50s = zeroTo50?.let { Math.round(it * 10) / 10.0 },
        jumps = jumps,
        longestAirS = round2(longestAir).takeIf { it > 0 },
        where = HashMap(where).takeIf { it.isNotEmpty() },
        jumpList = jumpList.takeIf { it.isNotEmpty() }?.toList(),
    )

    private fun round2(v: Double) = Math.round(v * 100) / 100.0

    companion object {
        /** Emberi olvasatú összefoglaló; null, ha nincs mit mutatni. */
        fun text(s: RideStats?): String? {
            // A null RideStats, or one where no line applies, gives null instead of an empty
            // string.
            s ?: return null
            val lines = listOfNotNull(
                s.maxSpeedKmh?.takeIf { it > 0 }?.let { "max ${it.toInt()} km/h" },
                s.maxAccelG?.takeIf { it > 0 }?.let { "gyorsítás ${g(it)}" },
                s.maxBrakeG?.takeIf { it > 0 }?.let { "fékezés ${g(it)}" },
                s.maxLateralG?.takeIf { it > 0 }?.let { "kanyar ${g(it)}" },
                s.zeroTo50s?.let { "0–50: ${"%.1f".format(java.util.Locale("hu","HU"), it)} s" },
                s.jumps?.takeIf { it > 0 }?.let { n ->
                    val peak = listOfNotNull(
                        s.longestAirS?.let { "%.2f s".format(Locale("hu","HU"), it) },
                        s.maxJumpHeightM?.let { "≈ %.1f m magas".format(Locale("hu","HU"), it) },
                        s.maxJumpLengthM?.takeIf { it > 0 }?.let { "~${Math.round(it)} m hosszú" },
                    )
                    "🦘 $n ugrás" + if (peak.isNotEmpty()) " (max ${peak.joinToString(", ")})" else ""
                },
            )
            if (lines.isEmpty()) return null
            // Stats whose source is "gps" are marked as an estimate.
            val est = if (s.source == "gps") " (becslés)" else ""
            return "🧪 Béta: " + lines.joinToString(" · ") + est
        }

        private fun g(v: Double) = "%.2f g".format(Locale("hu","HU"), v)
    }
}
