/*
 * Holds one serializable group record with its owner's details, member and tour counts, and the
 * viewer's membership flags.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; id, name, ownerId and ownerName must always be
 * present.
 */
@Serializable
data class DirectoryGroup(
    val id: Long,
    val name: String,
    val ownerId: Long,
    val ownerName: String,
    val ownerColor: String = "#888888",
    val ownerAvatarUrl: String? = null,
    val memberCount: Int = 0,
    val tourCount: Int = 0,
    val isMember: Boolean = false,
    val requestPending: Boolean = false,
    val isDefault: Boolean = false
)
