/*
 * Holds one leaderboard entry as a kotlinx-serializable value.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Only avatarUrl has a default, so only it may be absent when decoding.
 */
@Serializable
data class LeaderboardRow(
    val rank: Int,
    val userId: Long,
    val name: String,
    val color: String,
    val avatarUrl: String? = null,
    val km: Double,
)
