/*
 * Wraps a single serializable count, which decodes to 0 when absent.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class CountResponse(val count: Int = 0)
