/*
 * Wraps a radar on/off value with a mutable handled flag, initially false.
 */
package hu.dorretro.ridershare.ui

class RadarToggle(val on: Boolean) {
    var handled = false
}
