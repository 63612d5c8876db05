/*
 * Serializable result whose ok and hidden flags take their defaults when missing from input.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationResult(
    val ok: Boolean = true,
    val hidden: Boolean = false,
)
