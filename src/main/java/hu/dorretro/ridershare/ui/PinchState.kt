package hu.dorretro.ridershare.ui

/** Csípés-gesztus állapota: folyamatban van-e. */
private class PinchState {
    /**
     * Starts false: no pinch counts as in progress until a gesture sets it.
     */
    var active = false
}
