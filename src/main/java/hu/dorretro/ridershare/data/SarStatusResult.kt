package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** The rider's state in a SAR operation after respond, leave or rejoin. */
@Serializable
data class SarStatusResult(
    val operationId: Long = 0,
    val status: String = "",
)
