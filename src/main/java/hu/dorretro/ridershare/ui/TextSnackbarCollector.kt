/*
 * Collects strings, passes each through tr and shows the result as a snackbar, one at a time.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.tr

import kotlinx.coroutines.flow.FlowCollector

internal class TextSnackbarCollector(
    private val snackbar: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(tr(value))
    }
}
