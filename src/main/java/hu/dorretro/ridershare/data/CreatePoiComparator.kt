/*
 * Names that differ only in case compare as zero, so a stable sort keeps their input order.
 */
package hu.dorretro.ridershare.data

/** Abc, kis-nagybetű-függetlenül. */
class CreatePoiComparator : Comparator<Poi> {
    override fun compare(a: Poi, b: Poi): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
