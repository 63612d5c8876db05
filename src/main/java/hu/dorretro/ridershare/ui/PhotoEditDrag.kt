/*
 * Maps drag positions to image coordinates by scale and turns them into mosaic brush strokes: the
 * drag start opens a stroke on current, each move paints on from last, and end or cancel closes
 * the stroke with history.
 */
package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import android.graphics.PointF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPhotoEditDrag(
    scale: Float,
    current: Bitmap,
    working: MutableState<Bitmap>,
    last: MutableState<PointF?>,
    mosaic: Bitmap,
    radius: Float,
    version: MutableState<Int>,
    history: MutableState<List<Bitmap>>,
) {
    // Cancel takes the same path as end, so an interrupted drag still closes its stroke.
    detectDragGestures(
        onDragStart = { offset ->
            val imagePoint = photoEditToImage(scale, offset)
            photoEditBegin(current, working, last, mosaic, radius, version, imagePoint)
        },
        onDragEnd = { photoEditEnd(working, history, last) },
        onDragCancel = { photoEditEnd(working, history, last) },
        onDrag = { change, _ ->
            photoEditStroke(mosaic, radius, working, last, version, photoEditToImage(scale, change.position))
        },
    )
}
