/*
 * Tracks the rider's heading in degrees. When the fix's speed exceeds 1.5, the fix's own heading
 * is used. Otherwise the heading is the bearing from an anchor point, taken once the rider is more
 * than 8 m from it. Each accepted fix moves the anchor, and the last heading is kept in between.
 */
package hu.dorretro.ridershare.nav

import hu.dorretro.ridershare.data.Fix
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/** A nyíl iránya: a motoros iránya — GPS-ből, lassú haladásnál az
 * elmozdulás irányából. */
class HeadingTracker {
    private var heading: Double? = null
    private var anchorLat = Double.NaN
    private var anchorLng = Double.NaN

    fun update(fix: Fix): Double? {
        val gps = fix.heading.takeIf { fix.speed ?: 0.0 > 1.5 }
        if (anchorLat.isNaN()) {
            anchorLat = fix.lat; anchorLng = fix.lng
        }
        // Converts degree offsets to metres using about 111,320 m per degree, with longitude
        // scaled by cos(latitude).
        val dLat = (fix.lat - anchorLat) * 111_320.0
        val dLng = (fix.lng - anchorLng) * 111_320.0 * cos(Math.toRadians(fix.lat))
        val dist = hypot(dLat, dLng)
        if (gps != null) {
            heading = gps
        } else if (dist > 8.0) {
            heading = (atan2(dLng, dLat).let(Math::toDegrees) + 360) % 360
        }
        if (gps != null || dist > 8.0) {
            anchorLat = fix.lat
            anchorLng = fix.lng
        }
        return heading
    }

    fun reset() {
        heading = null
        anchorLat = Double.NaN
        anchorLng = Double.NaN
    }
}
