/*
 * Immutable snapshot of the mesh radio link, holding the scanning, connecting, connected and ready
 * flags, the device, our node number, the radio and channel settings, the node count and the last
 * error.
 */
package hu.dorretro.ridershare.mesh

data class MeshState(
    val scanning: Boolean = false,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val ready: Boolean = false,
    val deviceName: String = "",
    val address: String? = null,
    val myNode: Long = 0,
    val lora: MeshProto.Lora? = null,
    val channelName: String? = null,
    /** A csatornánk PSK-ja. */
    val channelPsk: ByteArray? = null,
    val nodes: Int = 0,
    val error: String? = null,
)
