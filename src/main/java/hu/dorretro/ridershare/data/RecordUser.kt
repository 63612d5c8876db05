/*
 * Serializable user record whose color defaults to a gray hex string and whose avatar defaults to
 * null.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordUser(
    val id: Long,
    val name: String,
    val color: String = "#888888",
    val avatarUrl: String? = null,
)
