package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.VoiceClip
import hu.dorretro.ridershare.voice.Walkie

/**
 * Lejátssza a felvételt; hiba esetén az üzenetet az [error] állapotba írja,
 * végül törli a lejátszás jelzőjét.
 */
private suspend fun playVoiceClip(
    walkie: Walkie,
    clip: VoiceClip,
    error: MutableState<String?>,
    playing: MutableState<Long?>,
) {
    // For example, a private clip with a blank sender name is shown as "Valaki (privát)".
    val from = clip.fromName.ifBlank { "Valaki" } +
        if (clip.`private`) " (privát)" else ""
    // Failures go into error instead of propagating, so the playing flag below is cleared either
    // way.
    runCatching { walkie.playClip(clip.id, from, codec = clip.codec) }
        .onFailure { error.value = it.message ?: "A felvétel nem tölthető le" }
    playing.value = null
}
