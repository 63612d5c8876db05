/*
 * Immutable value holding a device's address, name and rssi.
 */
package hu.dorretro.ridershare.mesh

data class MeshDevice(val address: String, val name: String, val rssi: Int)
