package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Ride
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The "show on the map" menu-item click: runs a [ShowOnMapTask] in [scope]
 * while tracking the busy state and reporting errors via [onMessage].
 */
internal class ShowOnMapClick(
    private val onShowOnMap: (Ride) -> Unit,
    private val repo: RiderRepository,
    private val ride: Ride,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val onMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Each click builds a new ShowOnMapTask for this ride. runTask receives busyState and
        // onMessage to track the busy flag and report failures.
        runTask(
            scope,
            busyState,
            onMessage,
            ShowOnMapTask(onShowOnMap, repo, ride, onDismiss),
        )
    }
}
