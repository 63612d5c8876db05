package hu.dorretro.ridershare.map

/** Shared Natura 2000 tile source. */
object ProtectedAreas {
    /**
     * One instance, so every provider uses the same "Natura2000v2" source name.
     */
    val SOURCE = Natura2000Source()
}
