/*
 * Immutable record of one rider's position, optional speed and heading, display details and
 * visibility flags, convertible to and from serialized form.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires userId, name, color, lat, lng and updatedAt; any other missing field takes its
 * default, so roaming becomes true.
 */
@Serializable
data class RiderLocation(
    val userId: Long,
    val name: String,
    val color: String,
    val lat: Double,
    val lng: Double,
    val speed: Double? = null,
    val heading: Double? = null,
    val updatedAt: String,
    val avatarUrl: String? = null,
    val roaming: Boolean = true,
    val tourId: Long? = null,
    val hidden: Boolean = false,
)
