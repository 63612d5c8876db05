/*
 * Orders MeshDevice values by rssi, strongest signal first.
 */
package hu.dorretro.ridershare.mesh

internal class RssiDescending : Comparator<MeshDevice> {
    override fun compare(a: MeshDevice, b: MeshDevice) = b.rssi.compareTo(a.rssi)
}
