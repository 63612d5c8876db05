package hu.dorretro.ridershare.ui

/** Útvonaltípus: azonosító, ikon, felirat és tipp. */
data class RouteStyle(val id: String, val icon: String, val label: String, val hint: String)
