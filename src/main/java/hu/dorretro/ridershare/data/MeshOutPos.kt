/*
 * Plain, non-serializable data holder pairing a user id and name with coordinates and an ageMin
 * value.
 */
package hu.dorretro.ridershare.data

data class MeshOutPos(val userId: Long, val name: String, val lat: Double, val lng: Double, val ageMin: Long)
