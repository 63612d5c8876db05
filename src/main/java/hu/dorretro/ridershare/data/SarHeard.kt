/*
 * Serializable entry of SarHeartbeat.heard, pairing a user id with optional time text.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * A payload that omits at decodes it as null.
 */
@Serializable
data class SarHeard(val userId: Long, val at: String? = null)
