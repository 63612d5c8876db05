/*
 * Models one chat message as a serializable value, with optional recipient, team, group and
 * request details.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take these defaults, while lacking id, fromUserId, fromName,
 * fromColor, text or createdAt makes decoding throw.
 */
@Serializable
data class Message(
    val id: Long,
    val groupId: Long? = null,
    val fromUserId: Long,
    val fromName: String,
    val fromColor: String,
    val fromAvatarUrl: String? = null,
    val toUserId: Long? = null,
    val toName: String? = null,
    val teamId: Long? = null,
    val teamName: String? = null,
    val text: String,
    val createdAt: String,
    val joinRequest: JoinRequestInfo? = null,
    val deleteRequest: DeleteRequestInfo? = null,
    val editRequest: EditRequestInfo? = null,
    val system: Boolean = false,
)
