/*
 * Carries one business's listing as a serializable value.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept absent keys; only logoUrl and imageUrl may be null.
 */
@Serializable
data class BusinessInfo(
    val id: Long = 0L,
    val name: String = "",
    val logoUrl: String? = null,
    val imageUrl: String? = null,
    val phone: String = "",
    val hours: String = "",
    val coupon: String = "",
    val description: String = "",
    val website: String = ""
)
