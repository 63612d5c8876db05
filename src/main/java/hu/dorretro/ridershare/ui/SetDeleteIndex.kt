/*
 * Click action that stores its index i in deleteIndex, replacing any earlier value.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

internal class SetDeleteIndex(
    private val i: Int,
    private val deleteIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        deleteIndex.value = i
    }
}
