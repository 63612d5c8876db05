package hu.dorretro.ridershare.mesh

/** Immutable snapshot of a mesh peer; [lat]/[lng] stay null until a position is known. */
data class MeshNode(
    val num: Long,
    val long: String = "",
    val short: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val heardAt: Long = 0L,
)
