package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** A SAR task. Of kind "point" by default or e.g. "area"; [points] are the
 *  task's nodes, [target] an optional explicit navigation target. */
@Serializable
data class SarTask(
    val id: Long,
    val operationId: Long,
    val operationName: String? = null,
    val assigneeId: Long? = null,
    val kind: String = "point",
    val title: String = "",
    val note: String? = null,
    val points: List<SarPoint> = emptyList(),
    val status: String = "assigned",
    val resultNote: String? = null,
    val tourId: Long? = null,
    /** Explicit navigation target. */
    val target: SarPoint? = null,
) {
    /** Navigation target of the task: the explicit target, otherwise for
     *  areas the centroid of the points, else the first point — if there
     *  are no points and no target: null. */
    val navTarget: SarPoint?
        get() = target ?: when {
            // Must stay first: average() of an empty list gives NaN and first() throws
            // NoSuchElementException.
            points.isEmpty() -> null
            // Plain mean of latitudes and longitudes, e.g. (47.0, 19.0) and (47.2, 19.4) give
            // (47.1, 19.2).
            kind == "area" -> SarPoint(
                lat = points.map { it.lat }.average(),
                lng = points.map { it.lng }.average(),
            )
            else -> points.first()
        }

    /**
     * Any other status, including unknown or differently cased strings, counts as closed.
     */
    val isOpen: Boolean get() = status == "assigned" || status == "accepted"
}
