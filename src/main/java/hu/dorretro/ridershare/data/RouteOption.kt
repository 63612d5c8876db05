/*
 * Serializable pair of an id and a label, equal when both fields match.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteOption(val id: String, val label: String)
