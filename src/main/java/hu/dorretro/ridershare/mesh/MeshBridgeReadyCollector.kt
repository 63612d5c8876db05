/*
 * Calls bridge.onReady on each emission, and any exception it throws reaches the collector.
 */
package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.flow.FlowCollector

internal class MeshBridgeReadyCollector(private val bridge: MeshBridge) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        bridge.onReady()
    }
}
