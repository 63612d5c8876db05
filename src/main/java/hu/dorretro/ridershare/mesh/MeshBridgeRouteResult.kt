/*
 * Polls once per second until the pending route request completes, then returns its result. Two
 * recovery paths run inside the loop: one full resend if no part arrived within 25 s, and up to
 * three requests for missing parts after 8 s without a new part.
 */
package hu.dorretro.ridershare.mesh

import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.Waypoint
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

internal class MeshBridgeRouteResult(private val pending: MeshBridge.Pending, private val bridge: MeshBridge, private val requestId: Int, private val req: JSONObject, private val points: List<Waypoint>) {
    suspend fun fetch(): Route? {
        var retried = false
        val started = System.currentTimeMillis()
        var requested = 0

        while (!pending.done.isCompleted) {
            delay(1000)
            val now = System.currentTimeMillis()
            // Ha 25 mp alatt egyetlen darab se jött, egyszer
            // újraküldjük a teljes kérést.
            if (!pending.any && !retried && now - started > 25000) {
                bridge.radio.sendPrivate(MeshBridge.routeWithPoints(req, points, bridge))
                retried = true
                bridge.repo.diag("📻 útvonal-kérés #$requestId: 25 mp alatt nem jött válasz, újraküldve")
            }
            // darab-gap: ha 8s óta semmi új darab nem jött, csak a HIÁNYZÓKAT
            // kérjük újra (max 3-szor, egyszerre legfeljebb 30-at).
            val parts = pending.parts
            // For example, five parts with slots 1 and 3 still null send x=[1,3]. Resetting
            // lastPart makes the next request wait another 8 s.
            if (parts != null && requested < 3 && now - pending.lastPart > 8000) {
                val missing = parts.indices.filter { parts[it] == null }
                if (missing.isNotEmpty()) {
                    bridge.radio.sendPrivate(JSONObject().put("t", "rm").put("r", requestId).put("x", JSONArray(missing.take(30))))
                    bridge.repo.diag("📻 útvonal #$requestId: ${missing.size} hiányzó darab újrakérve")
                    pending.lastPart = now
                    // Only a request that was actually sent counts toward the limit of three.
                    requested++
                }
            }
        }
        // The loop exits only after done is completed, so await returns at once.
        return pending.done.await()
    }
}
