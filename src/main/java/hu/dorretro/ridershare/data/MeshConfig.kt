package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty.
 */
@Serializable
data class MeshConfig(
    val channel: MeshChannel? = null,
    val people: List<MeshPerson> = emptyList(),
    /** Known nodes with name + last position. */
    val nodes: List<MeshNodeInfo> = emptyList(),
)
