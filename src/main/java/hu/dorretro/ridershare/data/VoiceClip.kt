package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** A recorded voice message. */
@Serializable
data class VoiceClip(
    val id: Long,
    val operationId: Long? = null,
    val fromUserId: Long? = null,
    val fromName: String = "",
    val toLabel: String = "",
    val `private`: Boolean = false,
    val durationMs: Long = 0,
    val createdAt: String? = null,
    val codec: Int = 1600,
)
