package hu.dorretro.ridershare.map

// Esri satellite imagery and the place-label overlay drawn on top of it.
object SatelliteSource {
    /**
     * Both are created once, when the object is first accessed.
     */
    val IMAGERY = EsriTileSource("EsriWorldImagery", "World_Imagery")
    val LABELS = EsriTileSource("EsriPlaceLabels", "Reference/World_Boundaries_and_Places")
}
