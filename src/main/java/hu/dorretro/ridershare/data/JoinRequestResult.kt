/*
 * Serializable record of a join request: its id, its group id, a status string and a Message.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestResult(
    val id: Long,
    val groupId: Long,
    val status: String,
    val message: Message,
)
