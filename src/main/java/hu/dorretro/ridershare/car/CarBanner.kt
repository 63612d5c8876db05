package hu.dorretro.ridershare.car

import hu.dorretro.ridershare.data.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The message currently shown as a banner on the car map; it clears itself after [SHOW_MS]. */
object CarBanner {
    private val _message = MutableStateFlow<Message?>(null)
    val message: StateFlow<Message?> = _message.asStateFlow()

    /** How long a banner stays up. */
    const val SHOW_MS = 60_000L

    private var timer: Job? = null

    fun show(scope: CoroutineScope, msg: Message) {
        _message.value = msg
        // Cancelling the previous timer gives each new message the full SHOW_MS from its own show.
        timer?.cancel()
        timer = scope.launch {
            delay(SHOW_MS)
            // Clears only if the same message is still shown, so a late timer never removes a
            // newer banner.
            if (_message.value?.id == msg.id) _message.value = null
        }
    }

    fun dismiss() {
        timer?.cancel()
        _message.value = null
    }
}
