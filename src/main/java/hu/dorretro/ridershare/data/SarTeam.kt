package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** A SAR team and its members. */
@Serializable
data class SarTeam(
    val id: Long,
    val name: String = "",
    val color: String? = null,
    val members: List<SarTeamMember> = emptyList(),
)
