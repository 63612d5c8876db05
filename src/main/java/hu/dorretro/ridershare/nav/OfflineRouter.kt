/*
 * Plans routes without a network connection and turns the resulting geometry into turn-by-turn
 * steps. `route` tries the built-in pack through `ValhallaRouter` first. If that is not ready or
 * fails, it binds to the BRouter service and tries one profile after another until a reply parses
 * as GeoJSON. `call` and `withService` handle the binder call: they bind, send one transaction and
 * always unbind. `parse`, `beeline` and `straight` all build their steps with the shared `steps`
 * and `ring` helpers in the companion.
 */
package hu.dorretro.ridershare.nav

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.RouteStep
import hu.dorretro.ridershare.data.Waypoint

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

/**
 * Offline útvonaltervezés: a beépített Valhalla csomaggal, különben a telepített
 * BRouter app szolgáltatásán keresztül.
 */
class OfflineRouter(private val context: Context) {

    /**
     * Carries the user-facing error text that `route` and `withService` raise when no offline plan
     * is possible.
     */
    class OfflineRouteException(message: String) : Exception(message)

    /**
     * `getPackageInfo` throws when the package is absent, and `runCatching` turns that into false.
     */
    fun isInstalled(): Boolean =
        runCatching { context.packageManager.getPackageInfo(BROUTER_PACKAGE, 0) }.isSuccess

    fun isOnline(): Boolean {
        // If no ConnectivityManager is available, the device is reported as online. Without an
        // active network or its capabilities, it is reported as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        // Both flags are required, so a connected network whose internet access is not yet
        // validated counts as offline.
        return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Útvonal tervezése – offline módban.
     *  1. Ha a belső Valhalla offline csomag (RoutingPack) lent van → azon tervez.
     *  2. Különben a BRouter-rel próbálkozik (ha az telepítve van).
     *  3. Ha egyik sincs: felhasználóbarát hibaüzenet.
     */
    suspend fun route(points: List<Waypoint>, mode: String, style: String? = null): Route {
        // The "tank" mode skips every router and always returns the straight-line route.
        if (mode == "tank") return beeline(points)

        // 1) beépített offline csomag
        var builtinError: String? = null
        // The built-in failure message is kept only to explain the error if BRouter is not
        // installed. When BRouter is present, that message is dropped.
        if (RoutingPack.ready(context)) {
            try {
                return ValhallaRouter.route(context, points, mode, style)
            } catch (e: Exception) {
                builtinError = e.message
            }
        }

        // 2) BRouter
        if (!isInstalled()) {
            val msg = if (builtinError != null)
                "Az offline tervező nem talált útvonalat: $builtinError"
            else
                "Az offline útvonaltervező még nem töltődött le – Wi-Fin magától letölti " +
                    "(Offline térképek menü)"
            throw OfflineRouteException(msg)
        }
        // a mód profiljai sorban, a végén tartalék profillal
        var lastError = "ismeretlen hiba"
        // The mode's own profiles are tried first, then FALLBACK. For example, "foot" tries
        // hiking-mountain, shortest, car-fast. An unmapped mode tries car-fast and then FALLBACK.
        for (profile in (PROFILES[mode] ?: listOf("car-fast")) + FALLBACK) {
            // The binder transaction blocks, so it runs on the IO dispatcher.
            val res = withContext(Dispatchers.IO) { call(points, profile) }
            val json = res.trimStart()
            // A reply starting with "{" is treated as GeoJSON. Any other text is taken as an error
            // message from the service.
            if (json.startsWith("{")) return parse(res, points, profile)
            // hibaüzenet – hiányzó térképadatnál nincs értelme a további profiloknak
            val err = res.trim()
            lastError = err
            // Missing map-data errors end the loop at once, because other profiles would hit the
            // same missing files.
            if (err.contains("datafile", ignoreCase = true) || err.contains(".rd5"))
                throw OfflineRouteException(
                    "A BRouterben hiányzik a térkép erre a területre – a BRouter appban töltsd le " +
                        "a szegmenseket (Magyarország: E15_N45, E20_N45)"
                )
        }
        // Reached only when every profile returned non-JSON text. Only the last error is reported.
        throw OfflineRouteException("BRouter: $lastError")
    }

    /** Végső fallback: az egyenes vonal a pontok között. */
    fun straight(points: List<Waypoint>): Route = beeline(points)

    /**
     * Uses the waypoints themselves as the geometry, so each leg is a straight segment.
     */
    private fun beeline(points: List<Waypoint>): Route {
        val geom = points.map { listOf(it.lat, it.lng) }
        val dist = ring(geom)
        // Duration divides the distance by 40 km/h written as 11.11 per second. For example, a
        // distance of 10 000 gives 900.
        return Route(geom, dist, dist / (40.0 * 1000 / 3600), steps(geom, points), offline = true)
    }

    private suspend fun call(points: List<Waypoint>, profile: String): String {
        // These are the parameters the service reads. The coordinates are sent as parallel arrays,
        // indexed in waypoint order.
        val params = Bundle().apply {
            putDoubleArray("lats", DoubleArray(points.size) { points[it].lat })
            putDoubleArray("lons", DoubleArray(points.size) { points[it].lng })
            putString("profile", profile)
            putString("trackFormat", "json")
            putString("maxRunningTime", "60")
            // jármű típusa a profil szerint
            putString("v", when {
                // The vehicle value must agree with the profile. Bike and foot profiles are taken
                // from the sets below, and every other profile is sent as "motorcar".
                profile in BIKE_PROFILES -> "bicycle"
                profile in FOOT_PROFILES -> "foot"
                else -> "motorcar"
            })
            putString("fast", "1")
        }
        return withService { binder ->
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // This follows the AIDL wire layout: interface token, then 1 to mark a non-null
                // Bundle, then the Bundle. Transaction code 1 selects the service's first method.
                data.writeInterfaceToken(INTERFACE)
                data.writeInt(1)
                params.writeToParcel(data, 0)
                binder.transact(1, data, reply, 0)
                // Rethrows any exception the remote side wrote into the reply, before the result
                // string is read.
                reply.readException()
                reply.readString().orEmpty()
            } finally {
                // Both parcels are recycled even if `transact` or `readException` throws.
                data.recycle()
                reply.recycle()
            }
        }
    }

    /**
     * Binds to the service, waits for the binder, runs `block` on IO, and always unbinds.
     */
    private suspend fun <T> withService(block: (IBinder) -> T): T {
        // Kept outside the suspend block so that the finally can unbind even after a timeout or
        // cancellation.
        var conn: ServiceConnection? = null
        try {
            // If the service never connects within 10 seconds, `withTimeout` cancels the wait and
            // throws.
            val binder = withTimeout(10_000) {
                suspendCancellableCoroutine<IBinder> { cont ->
                    val c = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                            // The `isActive` check avoids resuming a continuation that has already
                            // been cancelled by the timeout.
                            if (cont.isActive) cont.resume(service)
                        }
                        override fun onServiceDisconnected(name: ComponentName?) {}
                    }
                    conn = c
                    val intent = Intent().setClassName(BROUTER_PACKAGE, "$BROUTER_PACKAGE.BRouterService")
                    // A false return means the bind cannot happen. The continuation then fails
                    // with a message asking the user to open the app once.
                    if (!context.bindService(intent, c, Context.BIND_AUTO_CREATE))
                        cont.resumeWithException(
                            OfflineRouteException("A BRouter szolgáltatás nem indítható – nyisd meg egyszer a BRouter appot")
                        )
                }
            }
            return withContext(Dispatchers.IO) { block(binder) }
        } finally {
            // `runCatching` absorbs the error `unbindService` raises when the connection was never
            // registered.
            conn?.let { runCatching { context.unbindService(it) } }
        }
    }

    private fun parse(json: String, targets: List<Waypoint>, profile: String): Route {
        // Only the first feature is used. A missing "features" key or an empty array throws a
        // JSONException to the caller.
        val f = JSONObject(json).getJSONArray("features").getJSONObject(0)
        val coords = f.getJSONObject("geometry").getJSONArray("coordinates")
        val geom = (0 until coords.length()).map { i ->
            val pt = coords.getJSONArray(i)
            // GeoJSON stores points as [lon, lat, …]. They are swapped here into the [lat, lng]
            // order used everywhere else.
            listOf(pt.getDouble(1), pt.getDouble(0))
        }
        val props = f.optJSONObject("properties")
        // The service sends the length as a string. If it is absent or does not parse, the length
        // is recomputed from the geometry. A missing "total-time" leaves the duration null.
        val dist = props?.optString("track-length")?.toDoubleOrNull() ?: ring(geom)
        val durationSec = props?.optString("total-time")?.toDoubleOrNull()
        return Route(
            geom, dist, durationSec, steps(geom, targets),
            warning = "📴 Offline tervezés (BRouter, $profile profil) – közelítő útvonal",
            offline = true
        )
    }

    companion object {
        const val BROUTER_PACKAGE = "btools.routingapp"
        private const val INTERFACE = "btools.routingapp.IBRouterService"
        /**
         * The market scheme opens the store app, while WEB_URI is the browser form of the same
         * listing.
         */
        val PLAY_URI: Uri = Uri.parse("market://details?id=$BROUTER_PACKAGE")
        val WEB_URI: Uri = Uri.parse("https://play.google.com/store/apps/details?id=$BROUTER_PACKAGE")

        private val PROFILES = mapOf(
            "bike" to listOf("trekking"),
            "foot" to listOf("hiking-mountain", "shortest"),
            "car" to listOf("moped"),
            "curvy" to listOf("moped"),
            "quad" to listOf("moped"),
            "adventure" to listOf("moped"),
            "fast" to listOf("car-fast"),
            "enduro" to listOf("car-fast"),
            "offroad" to listOf("car-fast")
        )
        private val FALLBACK = listOf("car-fast")
        private val BIKE_PROFILES = setOf("trekking", "fastbike")
        private val FOOT_PROFILES = setOf("hiking-mountain", "shortest")

        /**
         * Sums `Navigator.distance` over consecutive points. It returns 0 for fewer than two
         * points.
         */
        private fun ring(geom: List<List<Double>>): Double {
            var d = 0.0
            for (i in 1 until geom.size)
                d += Navigator.distance(geom[i - 1][0], geom[i - 1][1], geom[i][0], geom[i][1])
            return d
        }

        /** Irány (fok) a=>b között. */
        private fun bearing(a: List<Double>, b: List<Double>): Double {
            val la1 = Math.toRadians(a[0]); val la2 = Math.toRadians(b[0])
            val dl = Math.toRadians(b[1] - a[1])
            val y = Math.sin(dl) * Math.cos(la2)
            val x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl)
            // Returns the initial bearing in degrees, in the range −180 to 180, with 0 north and
            // positive clockwise. For example, a=(0,0) and b=(0,1) give y>0 and x=0, so the result
            // is 90 (east).
            return Math.toDegrees(Math.atan2(y, x))
        }

        /**
         * A geometriából és a megállókból navigációs lépéseket készít:
         * kezdés / kanyarodás (töréspont szögéből) / köztes állomás / érkezés.
         * Egy lépés távolsága a következő lépésig mért hossz.
         */
        fun steps(geom: List<List<Double>>, targets: List<Waypoint>): List<RouteStep> {
            // A single point has no segment to describe, so it yields no steps.
            if (geom.size < 2) return emptyList()
            // kumulatív távolságok
            val acc = DoubleArray(geom.size)
            for (i in 1 until geom.size)
                acc[i] = acc[i - 1] + Navigator.distance(geom[i - 1][0], geom[i - 1][1], geom[i][0], geom[i][1])
            // köztes állomások a legközelebbi geometriapontjukon
            val viaIdx = targets.drop(1).dropLast(1).map { wp ->
                var best = 0; var bd = Navigator.distance(geom[0][0], geom[0][1], wp.lat, wp.lng)
                // A linear scan finds the nearest geometry index for each intermediate target.
                // `toSet` then merges targets that land on the same index.
                for (i in 1 until geom.size) {
                    val d = Navigator.distance(geom[i][0], geom[i][1], wp.lat, wp.lng)
                    if (d < bd) { bd = d; best = i }
                }
                best
            }.toSet()
            // érdemleges kanyarodás: ≥35°; a 30 méteren belüli kanyarok közül a nagyobb marad
            data class Turn(val index: Int, val delta: Double)
            val turns = mutableListOf<Turn>()
            var lo = 0; var hi = 0
            for (i in 1 until geom.size - 1) {
                // összehasonlító szakaszok kb. 20 méterrel a törés előtt/után
                while (lo < i && acc[i] - acc[lo + 1] >= 20) lo++
                if (hi < i) hi = i
                while (hi < geom.size - 1 && acc[hi] - acc[i] < 20) hi++
                if (lo == i || hi == i) continue
                val inBearing = bearing(geom[lo], geom[i])
                val outBearing = bearing(geom[i], geom[hi])
                var delta = outBearing - inBearing
                // Brings the difference into the range −180 to 180. For example, in=350 and out=10
                // give −340, which becomes +20, a slight right.
                while (delta > 180) delta -= 360
                while (delta < -180) delta += 360
                if (abs(delta) < 35) continue
                val last = turns.lastOrNull()
                // A turn within 30 of the last kept turn replaces it only if it is sharper, so a
                // cluster of bends yields a single step.
                if (last != null && acc[i] - acc[last.index] < 30) {
                    // egymás utáni kanyarodások egyesítése
                    if (abs(delta) > abs(last.delta)) turns[turns.lastIndex] = Turn(i, delta)
                } else turns.add(Turn(i, delta))
            }
            // lépések összegyűjtése, majd geometria-index szerinti rendezés
            val pieces = buildList {
                add(0 to RouteStep(geom[0][0], geom[0][1], "depart"))
                turns.forEach { t ->
                    val abs = kotlin.math.abs(t.delta)
                    val side = if (t.delta > 0) "right" else "left"
                    // Boundaries: 160 and above is "uturn", 120 to 160 is "sharp", 35 to 60 is
                    // "slight", and the rest is the plain side. For example, −90 gives "left".
                    val modifier = when {
                        abs >= 160 -> "uturn"
                        abs >= 120 -> "sharp $side"
                        abs < 60 -> "slight $side"
                        else -> side
                    }
                    add(t.index to RouteStep(geom[t.index][0], geom[t.index][1], "turn", modifier = modifier))
                }
                viaIdx.forEach { i ->
                    add(i to RouteStep(geom[i][0], geom[i][1], "waypoint"))
                }
                // `sortedBy` is stable, so steps on the same index keep the order depart, turns,
                // waypoints, arrive.
                add(geom.lastIndex to RouteStep(geom.last()[0], geom.last()[1], "arrive"))
            }.sortedBy { it.first }
            // távolságok: a lépés hossza a következőig
            var leg = 0
            return pieces.mapIndexed { pos, (index, step) ->
                val end = pieces.getOrNull(pos + 1)?.first ?: index
                // `leg` increases after each waypoint step. For example, depart, waypoint, arrive
                // get legs 0, 0, 1.
                step.copy(distance = acc[end] - acc[index], leg = leg)
                    .also { if (step.type == "waypoint") leg++ }
            }
        }
    }
}
