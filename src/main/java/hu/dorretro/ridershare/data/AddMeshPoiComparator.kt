/*
 * Orders Poi values alphabetically by name, ignoring letter case.
 */
package hu.dorretro.ridershare.data

class AddMeshPoiComparator : Comparator<Poi> {
    override fun compare(a: Poi, b: Poi): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
