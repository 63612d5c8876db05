/*
 * Asks the recorder for a checkpoint and discards any exception it throws, so the caller never
 * sees one.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

internal class StopCheckpointBlock(private val repository: RiderRepository) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Checkpoint failures are ignored
        runCatching { repository.recorder.checkpoint() }
    }
}
