/*
 * Collects a message flow: each message is put into the shared state for display and then
 * announced through the navigator.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.nav.Navigator

import kotlinx.coroutines.flow.FlowCollector

internal class IncomingMessageCollector(
    private val navigator: Navigator,
    private val incoming: MutableState<Message?>,
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // Set before speaking, so the state still updates if announcing throws.
        incoming.value = value
        navigator.speakMessage("Üzenet érkezett. ${value.fromName}: ${value.text}")
    }
}
