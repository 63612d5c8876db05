package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** A named person belonging to a SAR team. */
@Serializable
data class SarTeamMember(
    val id: Long,
    val name: String = "",
)
