/*
 * Immutable snapshot of walkie connection and call state; all defaults mean idle and disconnected.
 */
package hu.dorretro.ridershare.voice

data class WalkieState(
    val connected: Boolean = false,
    val talkingTo: String? = null,
    val incoming: String? = null,
    val busy: String? = null,
    val busyFromId: Long? = null,
)
