package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** Last known info about a mesh node. */
@Serializable
data class MeshNodeInfo(
    val node: Long,
    val name: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val updatedAt: String? = null,
)
