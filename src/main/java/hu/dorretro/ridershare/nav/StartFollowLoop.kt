package hu.dorretro.ridershare.nav

/**
 * Suspends the caller until followLoop returns.
 */
private suspend fun Navigator.startFollowLoop() {
    followLoop()
}
