package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; id and text are required.
 */
@Serializable
data class IdeaReply(
    val id: Long,
    val userId: Long? = null,
    val userName: String = "",
    /** true ha admin válaszolt (admin → user üzenet) */
    val fromAdmin: Boolean = false,
    val text: String,
    val createdAt: String = "",
)
