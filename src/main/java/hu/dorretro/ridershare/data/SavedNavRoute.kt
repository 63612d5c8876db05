package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/** A saved navigation route together with its hash. */
@Serializable
data class SavedNavRoute(val hash: String, val route: Route)
