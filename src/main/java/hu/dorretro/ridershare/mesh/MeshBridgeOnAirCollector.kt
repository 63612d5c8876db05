/*
 * Passes each received (radio, packet) pair to bridge.onAir and discards any exception, so the
 * flow keeps being collected.
 */
package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MeshBridgeOnAirCollector(private val scope: CoroutineScope, private val bridge: MeshBridge) :
    FlowCollector<Pair<MeshRadio, MeshPacketIn>> {
    override suspend fun emit(value: Pair<MeshRadio, MeshPacketIn>) {
        val src: MeshRadio = value.first
        val p: MeshPacketIn = value.second
        // a failing packet must not stop the collection
        runCatching { bridge.onAir(src, p) }
    }
}
