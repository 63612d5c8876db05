package hu.dorretro.ridershare.voice

import hu.dorretro.ridershare.data.VoiceClip

/** Plays a clip received from another rider, labelled with the sender's name
     * (marked when the clip is private). Failures are swallowed. */
    suspend fun Walkie.play(clip: VoiceClip) {
        // A blank name gets the fallback, so a blank private clip shows "Valaki (privát)".
        val who = clip.fromName.ifBlank { "Valaki" } +
            if (clip.`private`) " (privát)" else ""
        runCatching { playClip(clip.id, who, true, clip.codec) }
    }
