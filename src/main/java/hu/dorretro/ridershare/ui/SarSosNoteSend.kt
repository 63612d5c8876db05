package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.SarSosResult

/**
 * Sends the trimmed SOS note and updates the UI state. On success the note is cleared and
 * marked sent. On failure the error message is shown. The busy flag is reset either way.
 */
internal suspend fun sendSarSosNote(
    send: suspend (String) -> SarSosResult,
    note: MutableState<String>,
    noteSent: MutableState<Boolean>,
    error: MutableState<String?>,
    noteBusy: MutableState<Boolean>,
) {
    // Any exception thrown by send is caught here and shown as an error instead of reaching the
    // caller.
    runCatching { send(note.value.trim()) }
        .onSuccess { result ->
            note.value = ""
            noteSent.value = true
            // Clears a message left by an earlier failed send.
            error.value = null
        }
        .onFailure { e ->
            error.value = e.message ?: "Hiba történt"
            // Keeps an earlier success from still showing as sent.
            noteSent.value = false
        }
    noteBusy.value = false
}
