package hu.dorretro.ridershare.nav

/** Mesh-en érkező útvonal állása: a megkapott és az összes rész száma. */
data class MeshRouteProgress(
    val got: Int,
    val total: Int,
)
