package hu.dorretro.ridershare.ui

/** Round-trip (loop) planning parameters. */
data class LoopParams(val km: Int, val direction: Int?, val variant: Int = 0)
