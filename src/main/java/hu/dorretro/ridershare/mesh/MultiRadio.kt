package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

/**
 * Joins several radios into one logical mesh: states are combined, packets and ready events are
 * merged, and outgoing messages go out on every ready radio.
 */
class MultiRadio(val radios: List<MeshRadio>) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The first ready radio's state (else the first connected one, else the first), with the
     * flags and the node count aggregated over all radios.
     */
    val state: StateFlow<MeshState> = combine(radios.map { it.state }) { states ->
        val stable = states.filter { it.ready }
        // radios must not be empty: first() here and in the initial value would throw.
        val primary = stable.firstOrNull()
            ?: states.firstOrNull { it.connected }
            ?: states.first()
        // Nodes are summed, e.g. 3 and 5 give 8.
        primary.copy(
            ready = stable.isNotEmpty(),
            connecting = states.any { it.connecting },
            connected = states.any { it.connected },
            nodes = states.sumOf { it.nodes },
        )
    }.stateIn(scope, SharingStarted.Eagerly, radios.first().state.value)

    /**
     * Tags each packet with the radio it arrived on.
     */
    val packets: Flow<Pair<MeshRadio, MeshPacketIn>> =
        merge(*radios.map { radio -> radio.packets.map { radio to it } }.toTypedArray())

    val readyEvents: Flow<Unit> = merge(*radios.map { it.readyEvents }.toTypedArray())

    private fun ready(): List<MeshRadio> = radios.filter { it.state.value.ready }

    /** Whether at least two radios are ready to bridge between. */
    fun bridging(): Boolean = ready().size >= 2

    /**
     * Node 0 never counts as mine, even if a radio reports it.
     */
    fun isMine(node: Long): Boolean =
        radios.any { it.state.value.myNode == node && node != 0L }

    fun sendPrivate(obj: JSONObject, id: Long = MeshRadio.newId()): Long? =
        ready().mapNotNull { it.sendPrivate(JSONObject(obj.toString()), id) }.firstOrNull()

    fun sendText(text: String, id: Long = MeshRadio.newId()): Long? =
        ready().mapNotNull { it.sendText(text, id) }.firstOrNull()

    fun sendPosition(lat: Double, lng: Double): Long? =
        ready().mapNotNull { it.sendPosition(lat, lng) }.firstOrNull()

    /** True when every ready radio has the channel and PSK and its LoRa region is set to its band. */
    fun matches(channel: String, psk: String): Boolean =
        ready().let { r -> r.isNotEmpty() && r.all { it.matches(channel, psk) && it.state.value.lora?.region == it.band } }

    suspend fun configure(channel: String, psk: String, ownerLong: String, ownerShort: String): Boolean {
        var ok = true
        ready().forEach { radio ->
            if (!radio.matches(channel, psk) || radio.state.value.lora?.region != radio.band) {
                // Calling configure before && ok keeps a failed radio from short-circuiting the
                // rest, so every mismatched ready radio is still configured.
                ok = radio.configure(channel, psk, ownerLong, ownerShort, radio.band) && ok
            }
        }
        return ok
    }

    fun resume() = radios.forEach { it.resume() }

}
