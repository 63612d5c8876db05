package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** SAR diszpécser (név, opcionális telefonszám). */
@Serializable
data class SarDispatcher(
    val id: Long = 0,
    val name: String = "",
    val phone: String? = null
)
