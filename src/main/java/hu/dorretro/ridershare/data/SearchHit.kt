package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** One location search result with its coordinates. */
@Serializable
data class SearchHit(
    val name: String,
    val detail: String = "",
    val lat: Double,
    val lng: Double,
    val kind: String? = null,
    val source: String? = null,
)
