/*
 * Holds a serializable user profile: identity, display color, optional details, stats and
 * terms-acceptance fields.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, name and color must be present; any missing property takes its default.
 */
@Serializable
data class UserProfile(
    val id: Long,
    val name: String,
    val color: String,
    val avatarUrl: String? = null,
    val bio: String = "",
    val vehicle: String = "",
    val mode: String? = null,
    val memberSince: String = "",
    val stats: ProfileStats = ProfileStats(),
    val termsVersion: String? = null,
    val termsAcceptedAt: String? = null,
    val termsIp: String? = null,
)
