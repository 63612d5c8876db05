/*
 * Models one idea posted by a user, with its images and replies, as a record kotlinx.serialization
 * can encode and decode.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be missing from decoded input and then take those defaults.
 */
@Serializable
data class Idea(
    val id: Long,
    val userId: Long,
    val userName: String,
    val title: String = "",
    val text: String,
    val imageUrls: List<String> = emptyList(),
    val status: String = "new",
    val createdAt: String = "",
    val unread: Boolean = false,
    val replies: List<IdeaReply> = emptyList()
)
