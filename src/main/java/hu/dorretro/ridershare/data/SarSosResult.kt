/*
 * Serializable result whose missing id decodes as null and missing dispatchers as an empty list.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class SarSosResult(
    val id: Long? = null,
    val dispatchers: List<SarDispatcher> = emptyList()
)
