/*
 * Click action that stores its index i in editIndex, replacing any earlier value.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

internal class SetEditIndex(
    private val i: Int,
    private val editIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        editIndex.value = i
    }
}
