/*
 * Serializable link record that pairs a URL with an optional display name.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareLink(
    val url: String,
    val name: String = "",
)
