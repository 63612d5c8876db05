/*
 * Passes each SarTask in an emitted list to bridge.serverTask separately, so one failing task
 * doesn't stop the others.
 */
package hu.dorretro.ridershare.mesh

import hu.dorretro.ridershare.data.SarTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MeshBridgeServerTaskCollector(private val scope: CoroutineScope, private val bridge: MeshBridge) :
    FlowCollector<List<SarTask>> {
    override suspend fun emit(value: List<SarTask>) {
        for (st in value) {
            runCatching { bridge.serverTask(st) }
        }
    }
}
