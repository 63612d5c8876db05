package hu.dorretro.ridershare.data

/**
 * Only displayName and the coordinates are required; name and detail default to empty.
 */
data class GeocodeResult(
    val displayName: String,
    val lat: Double,
    val lng: Double,
    val name: String = "",
    val detail: String = "",
    /** A találat jellege; hiányozhat (null). */
    val kind: String? = null,
)
