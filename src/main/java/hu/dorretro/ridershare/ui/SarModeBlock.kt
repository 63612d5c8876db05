/*
 * When the SAR flag is set, the walkie connects each time the activity starts; otherwise it
 * disconnects at once.
 */
package hu.dorretro.ridershare.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.walkie
import kotlinx.coroutines.CoroutineScope

internal class SarModeBlock(
    private val sarMode: Boolean,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (sarMode) {
            // This suspends until the activity is destroyed and reruns the block on every start.
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED, WalkieConnectionBlock(activity))
        } else {
            activity.walkie.disconnect()
        }
    }
}
