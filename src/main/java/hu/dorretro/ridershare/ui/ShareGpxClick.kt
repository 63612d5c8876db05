package hu.dorretro.ridershare.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Ride
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The "share as GPX" menu-item click: runs a [ShareGpxTask] in [scope]
 * while tracking the busy state and reporting errors via [onMessage].
 */
internal class ShareGpxClick(
    private val context: Context,
    private val ride: Ride,
    private val repo: RiderRepository,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val onMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Each click builds a new ShareGpxTask with context, ride and repo passed through, while
        // busyState and onMessage go to runTask.
        runTask(
            scope,
            busyState,
            onMessage,
            ShareGpxTask(context, ride, repo),
        )
    }
}
