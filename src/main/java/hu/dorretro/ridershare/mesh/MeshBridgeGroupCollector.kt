/*
 * Runs on each group emission: loads mesh config for SAR groups, or for any group when meshForAll
 * is set, then reconfigures a ready radio whose channel does not match, swallowing failures.
 */
package hu.dorretro.ridershare.mesh

import hu.dorretro.ridershare.data.Group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MeshBridgeGroupCollector(private val bridge: MeshBridge, private val scope: CoroutineScope) :
    FlowCollector<Group?> {
    override suspend fun emit(value: Group?) {
        if (value != null && (value.isSar || bridge.repo.meshForAll)) {
            runCatching { bridge.loadConfig(value.id) }
        }
        val st: MeshState = bridge.radio.state.value
        if (!st.ready) return
        if (!bridge.matchesChannel()) {
            runCatching {
                // The timestamp is set before configure(), so it is recorded even when configure()
                // throws.
                bridge.lastAutoConfig = System.currentTimeMillis()
                bridge.configure()
            }
        }
    }
}
