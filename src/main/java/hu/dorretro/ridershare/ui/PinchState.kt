package hu.dorretro.ridershare.ui

/** Csípés-gesztus állapota: folyamatban van-e. */
internal class PinchState {
    /**
     * Starts false: no pinch counts as in progress until a gesture sets it.
     */
    var active = false
}
