package hu.dorretro.ridershare.ui

/** Bejelentés célpontja. */
data class ReportTarget(
    val kind: String,
    val targetId: Long? = null,
    val targetName: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val groupId: Long? = null,
)
