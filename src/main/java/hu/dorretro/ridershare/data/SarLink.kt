package hu.dorretro.ridershare.data

/**
 * Last-known state of whether this rider can hear the SAR dispatcher.
 */
data class SarLink(
    val dispatcherAt: Long?,
    val meAt: Long?,
    val via: String,
    val receivedAt: Long,
)
