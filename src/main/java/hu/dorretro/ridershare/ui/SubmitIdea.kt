/*
 * Submits an idea's title, text and attached images, then reports the result through onDone or
 * error.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun submitIdea(
    submit: suspend (String, String, List<ByteArray>) -> Unit,
    images: SnapshotStateList<ByteArray>,
    title: MutableState<String>,
    text: MutableState<String>,
    onDone: (String) -> Unit,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // toList hands submit a separate copy, so later edits to images do not change what is sent.
    runCatching { submit(title.value, text.value, images.toList()) }
        .onSuccess { onDone("Köszönjük, az ötleted megérkezett! 💡") }
        .onFailure {
            error.value = it.message ?: "Hiba történt"
            // The sending flag is reset only on failure, so on success it stays true while onDone
            // gets the thank-you text.
            sending.value = false
        }
}
