/*
 * Orders privacy zones alphabetically by name, ignoring letter case.
 */
package hu.dorretro.ridershare.data

class PrivacyZoneComparator : Comparator<PrivacyZone> {
    override fun compare(a: PrivacyZone, b: PrivacyZone): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
