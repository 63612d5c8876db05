package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** The LoRa channel of a group or operation: its name and pre-shared key. */
@Serializable
data class MeshChannel(
    val name: String = "",
    val psk: String = "",
)
