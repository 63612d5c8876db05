package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; absent counts decode as zero and absent likedByMe as false.
 */
@Serializable
data class TourLikeResult(
    val id: Long,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val dislikes: Int = 0,
)
