/*
 * Groups a userId, an on flag and an applied map keyed by Long.
 */
package hu.dorretro.ridershare.data

data class SarShareRequest(
    val userId: Long,
    val on: Boolean,
    val applied: Map<Long, String>
)
