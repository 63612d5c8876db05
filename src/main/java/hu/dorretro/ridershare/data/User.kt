/*
 * Holds one user's account record as an immutable serializable value; only id, name, email and
 * color must be supplied.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, so a payload missing termsAccepted or nicknameSet reads
 * as true, while missing isAdmin reads as false.
 */
@Serializable
data class User(
    val id: Long,
    val name: String,
    val email: String,
    val color: String,
    val avatarUrl: String? = null,
    val role: String = "user",
    val isTester: Boolean = false,
    val isAdmin: Boolean = false,
    val mode: String? = null,
    val askPrivacyZones: Boolean = false,
    val lang: String? = null,
    val countries: List<String> = emptyList(),
    val fuelRange: Int? = null,
    val followToken: String? = null,
    val termsVersion: String? = null,
    val termsAccepted: Boolean = true,
    val realName: String? = null,
    val nicknameSet: Boolean = true,
    val termsAcceptedAt: String? = null,
    val sar: Boolean = false,
    val isDispatcher: Boolean = false,
    val sarRole: String? = null,
    val phone: String? = null,
)
