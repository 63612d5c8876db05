package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * The reply of a like (id, likes, likedByMe, dislikes) or of a rating (on, count, yourRating and
 * the difficulty vote); every field has a default, so either decodes. When count or
 * difficultyCount is absent, it decodes as 0.
 */
@Serializable
data class TourLikeResult(
    val id: Long = 0,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val dislikes: Int = 0,
    val on: Boolean = false,
    val count: Int = 0,
    val yourRating: String? = null,
    /** This caller's difficulty vote (null = none) and the group's mean. */
    val yourDifficulty: Int? = null,
    val avgDifficulty: Double? = null,
    val difficultyCount: Int = 0,
)
