/*
 * Sorts string ids numerically, largest first; unparsable ids rank as zero, so "7", "abc", "-2"
 * sort in that order.
 */
package hu.dorretro.ridershare.data

internal class SarTaskIdDescendingOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(b.toLongOrNull() ?: 0L, a.toLongOrNull() ?: 0L)
}
