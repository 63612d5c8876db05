/*
 * Sends the trimmed report text through the given callback, then passes a fixed thank-you message
 * to onDone, or stores the error message and clears busy if sending throws.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

internal suspend fun reportSubmitBlock(
    send: suspend (String) -> Unit, text: MutableState<String>, onDone: (String) -> Unit,
    error: MutableState<String?>, busy: MutableState<Boolean>
) {
    runCatching {
        send(text.value.trim())
    }.onSuccess {
        onDone("🚩 Köszönjük! Az admin megkapta a jelentésed, és ha kell, válaszol.")
    }.onFailure { e ->
        error.value = e.message ?: "Nem sikerült elküldeni"
        // Busy is cleared only on failure; on success it stays as it is.
        busy.value = false
    }
}
