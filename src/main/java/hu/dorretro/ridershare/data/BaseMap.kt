package hu.dorretro.ridershare.data

/** The single basemap the map's layer switches resolve to (see [baseMapOf]). */
enum class BaseMap { MAP, SATELLITE, TOPO, TRAILS }
