package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.VoiceClip
import kotlinx.coroutines.flow.FlowCollector

/**
 * Új hangfelvételnél újratölti a listát, ha a felvétel az aktuális
 * művelethez tartozik, vagy nincs művelethez kötve.
 */
private class VoiceClipCollector(
    private val operationId: Long,
    private val repo: RiderRepository,
    private val clips: MutableState<List<VoiceClip>>,
    private val error: MutableState<String?>,
) : FlowCollector<VoiceClip> {
    override suspend fun emit(value: VoiceClip) {
        // A clip with no operation counts as belonging to every operation and triggers a reload.
        // Clips for other operations are ignored.
        if (value.operationId == null || value.operationId == operationId) {
            // The whole list is reloaded instead of inserting the emitted clip.
            voiceClipsDialogLoad(repo, operationId, clips, error)
        }
    }
}
