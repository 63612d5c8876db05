/*
 * Collects incoming messages and shows each one as a snackbar prefixed with the sender's name.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState

import hu.dorretro.ridershare.data.Message

import kotlinx.coroutines.flow.FlowCollector

internal class MessageSnackbarCollector(
    private val snackbar: SnackbarHostState
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are shown one after
        // another.
        snackbar.showSnackbar("💬 ${value.fromName}: ${value.text}")
    }
}
