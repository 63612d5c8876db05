/*
 * Immutable value describing one marked map point: coordinates plus emoji, label and title text.
 */
package hu.dorretro.ridershare.ui

data class MapHighlight(
    val lat: Double, val lng: Double,
    val emoji: String, val label: String,
    val title: String,
)
