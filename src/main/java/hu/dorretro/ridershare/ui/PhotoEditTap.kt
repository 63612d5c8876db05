/*
 * Tap counterpart of the drag handler with the same parameters: each tap maps one point through
 * scale and runs photoEditBegin and photoEditEnd back to back, so one tap makes a complete
 * single-dab stroke with no move step.
 */
package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import android.graphics.PointF
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPhotoEditTap(
    scale: Float,
    current: Bitmap,
    working: MutableState<Bitmap>,
    last: MutableState<PointF?>,
    mosaic: Bitmap,
    radius: Float,
    version: MutableState<Int>,
    history: MutableState<List<Bitmap>>,
) {
    // A single tap applies one dab and immediately closes the stroke.
    detectTapGestures(onTap = { offset ->
        val imagePoint = photoEditToImage(scale, offset)
        photoEditBegin(current, working, last, mosaic, radius, version, imagePoint)
        photoEditEnd(working, history, last)
    })
}
