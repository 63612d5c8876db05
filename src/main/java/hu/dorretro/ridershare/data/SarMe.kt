/*
 * Holds two flags and a SarMembership list; every field has a default, so kotlinx decoding accepts
 * input that omits any of them.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class SarMe(
    val sar:          Boolean            = false,
    val isDispatcher: Boolean            = false,
    val operations:   List<SarMembership> = emptyList(),
)
