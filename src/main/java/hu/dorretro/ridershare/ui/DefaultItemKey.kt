/*
 * Function object that ignores its item and always returns null.
 */
package hu.dorretro.ridershare.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
