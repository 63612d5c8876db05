/*
 * Serializable record of one operation membership, including its dispatchers and optional team.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Only operationId has no default, so decoding fails without it; other missing fields take
 * defaults, such as status "invited".
 */
@Serializable
data class SarMembership(
    val operationId: Long,
    val name: String = "",
    val subject: String? = null,
    val status: String = "invited",
    val invitedBy: String? = null,
    val updatedAt: String? = null,
    val share: String? = null,
    val shareAt: String? = null,
    val dispatchers: List<SarDispatcher> = emptyList(),
    /** Null when the membership comes without team info. */
    val team: SarTeam? = null,
)
