/*
 * Shows each string collected from a flow in the snackbar host; showSnackbar suspends, so
 * collection waits on each message.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
