/*
 * Serializable record of a user, node and gateway, in which only userId has no default value.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Nullable hops, rssi and netSeenAt default to null, so an absent value stays distinct from zero.
 */
@Serializable
data class MeshPath(
    val userId: Long,
    val userName: String = "",
    val node: Long = 0,
    val gatewayId: Long = 0,
    val gatewayName: String = "",
    val heardAt: String = "",
    val hops: Int? = null,
    val rssi: Int? = null,
    val netSeenAt: String? = null,
    val meshOnly: Boolean = false,
)
