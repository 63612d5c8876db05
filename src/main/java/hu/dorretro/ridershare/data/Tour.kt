/*
 * Holds one tour's data as a kotlinx.serialization class that can be encoded to and decoded from
 * formats such as JSON.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * On decoding, properties with defaults may be missing from the input, while id, groupId,
 * createdBy, name, waypoints and createdAt have no default and must be present.
 */
@Serializable
data class Tour(
    val id: Long,
    val groupId: Long,
    val createdBy: Long,
    val name: String,
    val description: String = "",
    val mode: String = "bike",
    val startsAt: String? = null,
    val expiresAt: String? = null,
    val waypoints: List<Waypoint>,
    val route: Route? = null,
    val createdAt: String,
    val options: Map<String, Boolean>? = null,
    val style: String? = null,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val dislikes: Int = 0,
    val favorite: Boolean = false,
    val groupName: String? = null,
)
