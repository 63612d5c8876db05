/*
 * Click action that calls stopManual with the manual-mode flag and the pending insertion index.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

internal class StopManualClick(
    private val manualMode: MutableState<Boolean>,
    private val manualInsertAt: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        stopManual(manualMode, manualInsertAt)
    }
}
