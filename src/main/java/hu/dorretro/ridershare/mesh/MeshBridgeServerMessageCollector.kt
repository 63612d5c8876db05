/*
 * Hands each server Message to bridge.serverMessage and discards any exception, so later messages
 * are still processed.
 */
package hu.dorretro.ridershare.mesh

import hu.dorretro.ridershare.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MeshBridgeServerMessageCollector(private val scope: CoroutineScope, private val bridge: MeshBridge) :
    FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        runCatching { bridge.serverMessage(value) }
    }
}
