/*
 * Serializable leaderboard holding period and since strings plus rows, which decode as an empty
 * list when absent.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(val period: String, val since: String, val rows: List<LeaderboardRow> = emptyList())
