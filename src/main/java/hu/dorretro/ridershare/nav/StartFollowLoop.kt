/*
 * Runs the navigator's follow loop, suspending for as long as it runs.
 */
package hu.dorretro.ridershare.nav

internal suspend fun Navigator.startFollowLoop() {
    followLoop()
}
