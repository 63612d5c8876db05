package hu.dorretro.ridershare.dash

/** A kijelzőnek küldhető térkép-parancsok. */
enum class DashCommand {
    /**
     * Entry order sets the ordinals; reordering changes ordinal and entries order.
     */
    ZOOM_IN,
    ZOOM_OUT,
    RECENTER,
    OVERVIEW,
    CYCLE_ZOOM,
}
