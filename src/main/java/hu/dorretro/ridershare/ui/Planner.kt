package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.Waypoint

/** A túratervező állapota. */
internal data class Planner(
    val tour: Tour?,
    val tutorial: Boolean = false,
    val add: Waypoint? = null,
)
