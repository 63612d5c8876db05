package hu.dorretro.ridershare.ui

// A drone shown on the map: its position with optional heading and altitude.
data class DroneMark(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val heading: Double?,
    val alt: Double?,
)
