package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * A person seen on the mesh, keyed by `node`. `name` may be empty and
 * `color` unset.
 */
@Serializable
data class MeshPerson(
    val node: Long,
    val userId: Long,
    val name: String = "",
    val color: String? = null,
)
