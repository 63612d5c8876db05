/*
 * Orders Poi values alphabetically by name, ignoring case by comparing lowercased copies.
 */
package hu.dorretro.ridershare.data

internal class PoiNameOrder : Comparator<Poi> {
    override fun compare(a: Poi, b: Poi): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
