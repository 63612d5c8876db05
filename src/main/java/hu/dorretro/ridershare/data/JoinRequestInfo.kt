/*
 * Holds one user's request to join a group, for kotlinx.serialization.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing groupName becomes empty and a missing status becomes pending.
 */
@Serializable
data class JoinRequestInfo(
    val id: Long,
    val groupId: Long,
    val groupName: String = "",
    val userId: Long,
    val status: String = "pending",
)
