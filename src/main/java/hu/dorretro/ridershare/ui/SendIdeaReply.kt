/*
 * Sends the trimmed draft reply and updates the form state from the outcome.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

internal suspend fun sendIdeaReply(
    onReply: suspend (String) -> Unit,
    answer: MutableState<String>,
    replyError: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // A failed send keeps the draft and shows the exception message, or a fallback text.
    runCatching { onReply(answer.value.trim()) }
        .onSuccess { answer.value = "" }
        .onFailure { replyError.value = it.message ?: "Nem sikerült elküldeni" }
    // The busy flag is cleared after either outcome.
    busy.value = false
}
