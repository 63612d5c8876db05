/*
 * Plain data holder for a named point at latitude and longitude; category may be omitted and
 * defaults to null.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class MeshOutPoi(val name: String, val lat: Double, val lng: Double, val category: String? = null)
