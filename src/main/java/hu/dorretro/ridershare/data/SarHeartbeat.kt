package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** Decoded SAR heartbeat payload. `heard` lists the riders the dispatcher reports as heard. */
@Serializable
data class SarHeartbeat(
    val at: String,
    val dispatcherAt: String? = null,
    val heard: List<SarHeard> = emptyList(),
)
