/*
 * Re-sends selected parts of a stored request over the radio, each as a fresh JSONObject copy.
 */
package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.delay
import org.json.JSONObject

internal class MeshBridgeRouteResend(private val idx: List<Int>, private val bridge: MeshBridge, private val sent: Triple<Long, JSONObject, List<JSONObject>>) {
    suspend fun resend() {
        // The index -1 selects the head object in sent.second.
        if (idx.contains(-1)) bridge.radio.sendPrivate(JSONObject(sent.second.toString()))
        // Indices outside sent.third are dropped, and each part is followed by a 700 ms pause.
        idx.filter { it in sent.third.indices }.forEach { i ->
            bridge.radio.sendPrivate(JSONObject(sent.third[i].toString()))
            delay(700)
        }
    }
}
