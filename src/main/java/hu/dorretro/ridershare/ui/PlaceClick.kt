/*
 * Click handler that passes the row's lat and lng to onPlace, and does nothing when onPlace is
 * null.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RecordRow

class PlaceClick(
    private val onPlace: ((Double, Double) -> Unit)?,
    private val r: RecordRow,
) : () -> Unit {
    override fun invoke() { onPlace?.invoke(r.lat, r.lng) }
}
