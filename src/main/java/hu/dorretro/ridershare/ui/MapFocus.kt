package hu.dorretro.ridershare.ui

import kotlin.Pair

/** Kamera-kérés a térképhez: ugrás egy pontra VAGY több tárgy belefér a képbe. */
class MapFocus(val lat: Double, val lng: Double, val fit: List<Pair<Double, Double>> = emptyList()
) { var handled = false }
