/*
 * Keeps a walkie connection open for as long as its coroutine runs and closes it when the
 * coroutine is cancelled.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.walkie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

internal class WalkieConnectionBlock(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
            // Stays connected until the block is cancelled
            activity.walkie.connect()
            try {
                awaitCancellation()
            } finally {
                // awaitCancellation only ends by cancellation, so every run that connected reaches
                // this disconnect.
                activity.walkie.disconnect()
            }
    }
}
