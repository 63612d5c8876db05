package hu.dorretro.ridershare.ui

/** Egy utaztatási mód. */
data class TravelMode(
    val icon: String,
    val label: String,
    val gmaps: String,
    val nav: String,
    val description: String = ""
)
