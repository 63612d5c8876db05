package hu.dorretro.ridershare.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import hu.dorretro.ridershare.voice.Walkie

/**
 * A PTT gomb lenyomás-kezelője: lenyomáskor indul az adás, elengedéskor
 * (vagy a gesztus megszakadásakor) leáll.
 */
private suspend fun PressGestureScope.pttPressGesture(
    context: Context,
    walkie: Walkie,
    noNet: State<Boolean>,
    noNetInfo: MutableState<Boolean>,
    explain: MutableState<Boolean>,
    op: State<Long>,
    offset: Offset,
) {
    // nincs net → adás helyett tájékoztatás
    if (!noNet.value) {
        // The permission is checked on every press, so one revoked since the last press is caught.
        // Without it, nothing is recorded and the explanation flag is set instead.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            vibrate(context)
            walkie.startTalking(op.value)
            // The finally block stops transmission on normal release, on gesture cancellation, and
            // on coroutine cancellation, so talking never outlives the press.
            try {
                tryAwaitRelease()
            } finally {
                walkie.stopTalking()
            }
        } else {
            explain.value = true
        }
    } else {
        noNetInfo.value = true
    }
}
