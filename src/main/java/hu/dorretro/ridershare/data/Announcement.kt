package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** Egy hírközlés. */
@Serializable
data class Announcement(
    val id: Long,
    val title: String = "",
    val body: String,
    val createdAt: String = ""
)
