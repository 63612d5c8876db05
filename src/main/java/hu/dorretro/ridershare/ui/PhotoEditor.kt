/*
 * Lets the rider paint a mosaic over parts of a photo before uploading it, and shows a photo from
 * the map with delete and report actions. The editor keeps a list of finished bitmaps as its undo
 * history; a drag or tap starts a stroke on a mutable copy of the newest one, each move brushes
 * from the last finger point to the new one, and lifting the finger appends the painted copy to
 * the history. A counter that rises with every dab makes Compose draw the working copy again,
 * since the bitmap object itself stays the same. Screen positions reach bitmap pixels by dividing
 * by the ratio of shown width to bitmap width. The viewer downloads and decodes the picture, and
 * switches in place to a report form whose send runs in a coroutine.
 */
package hu.dorretro.ridershare.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog as ComposeDialog
import androidx.compose.ui.window.DialogProperties
import hu.dorretro.ridershare.data.Photo
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.photo.PlateBlur
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.launch

/** A point of the shown picture in the bitmap's own pixels. */
internal fun photoEditToImage(scale: Float, offset: Offset) = PointF(offset.x / scale, offset.y / scale)

/** A stroke starts on a copy of the picture shown, with one dab of the mosaic brush. */
internal fun photoEditBegin(current: Bitmap, working: MutableState<Bitmap>, last: MutableState<PointF?>, mosaic: Bitmap, radius: Float, version: MutableState<Int>, at: PointF) {
    // The copy comes from the newest history entry, so painting never alters a bitmap already in
    // the history and undo can go back to it unchanged.
    working.value = current.copy(Bitmap.Config.ARGB_8888, true)
    // Passing the same point as start and end gives a single dab where the finger lands.
    PlateBlur.brush(working.value, mosaic, at, at, radius)
    last.value = at
    // Only the counter change tells Compose that the working bitmap has new pixels.
    version.value++
}

/** The brush follows the finger from where it last was. */
internal fun photoEditStroke(mosaic: Bitmap, radius: Float, working: MutableState<Bitmap>, last: MutableState<PointF?>, version: MutableState<Int>, at: PointF) {
    // Without a previous point the segment collapses to a dab at the new one.
    PlateBlur.brush(working.value, mosaic, last.value ?: at, at, radius)
    last.value = at
    version.value++
}

/** The finished stroke becomes a step that undo can take back. */
internal fun photoEditEnd(working: MutableState<Bitmap>, history: MutableState<List<Bitmap>>, last: MutableState<PointF?>) {
    // Appending makes the stroke the newest entry, which the dialog then shows and uploads; undo
    // removes it by dropping the last entry.
    history.value = history.value + working.value
    // With no last point the dialog shows the newest history entry again instead of the working
    // copy.
    last.value = null
}

/**
 * Small accessors that read and write the report dialog's states for code that receives only the
 * MutableState objects.
 */
internal fun photoReportReason(reason: MutableState<String>) = reason.value
internal fun photoReportComment(comment: MutableState<String>) = comment.value
internal fun photoReportSetError(error: MutableState<String?>, text: String) { error.value = text }
internal fun photoReportSetBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }

/** A copy of the photo in the phone's gallery, under Pictures/RiderShare. */
fun saveToGallery(context: Context, uri: Uri) {
    val values = ContentValues().apply {
        // The millisecond timestamp gives each saved copy its own display name.
        put(MediaStore.Images.Media.DISPLAY_NAME, "RiderShare_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH places the entry under Pictures/RiderShare in shared storage.
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RiderShare")
    }
    val resolver = context.contentResolver
    // insert returns null when the media store gives no entry; error() then throws
    // IllegalStateException with the message shown.
    val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("A galéria nem érhető el")
    // Both streams are closed by use even when copying throws; a null stream from either open call
    // throws NullPointerException through the !! operator.
    resolver.openInputStream(uri)!!.use { input -> resolver.openOutputStream(target)!!.use { input.copyTo(it) } }
}

/** The taken photo before upload: number plates and faces are painted over with the mosaic brush. */
@Composable
fun PhotoEditorDialog(edit: PhotoEdit, onUpload: (Bitmap) -> Unit, onDismiss: () -> Unit) {
    // Keyed on edit, so a new photo starts a fresh history whose first entry is the unedited
    // bitmap.
    val history = remember(edit) { mutableStateOf(listOf(edit.bitmap)) }
    val working = remember(edit) { mutableStateOf(edit.bitmap) }
    val last = remember { mutableStateOf<PointF?>(null) }
    val version = remember { mutableStateOf(0) }
    // The mosaic is built once per photo from the unedited bitmap and serves as the brush source
    // for every stroke.
    val mosaic = remember(edit) { PlateBlur.mosaicOf(edit.bitmap, 24) }
    // Starts at 1 so that the scale below is finite before the image has been measured.
    var width by remember { mutableStateOf(1) }
    val current = history.value.last()
    // Shown pixels per bitmap pixel: an image shown 1080 px wide from a 4320 px bitmap gives 0.25,
    // so a touch at x = 100 maps to bitmap x = 400.
    val scale = width.toFloat() / current.width
    // The brush radius follows the bitmap's width, e.g. 4320 / 18 = 240 px, so it covers the same
    // share of the picture at any resolution.
    val radius = current.width / 18f
    ComposeDialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("🖌 Húzd át, amit el kell takarni (rendszám, arc)"))
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // version changes with every dab, so the painted bitmap is drawn again.
                    val shown = if (version.value >= 0 && last.value != null) working.value else current
                    // Both gesture handlers are keyed on the newest bitmap and the scale, so they
                    // restart with fresh values after a stroke, an undo or a resize.
                    Image(shown.asImageBitmap(), null, Modifier.fillMaxWidth().onSizeChanged { width = it.width.coerceAtLeast(1) }
                        .pointerInput(current, scale) { detectPhotoEditDrag(scale, current, working, last, mosaic, radius, version, history) }
                        .pointerInput(current, scale) { detectPhotoEditTap(scale, current, working, last, mosaic, radius, version, history) })
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled at one entry, so the unedited bitmap always stays and last() never
                    // meets an empty list.
                    TextButton({ history.value = history.value.dropLast(1) }, enabled = history.value.size > 1) { Text(tr("↶ Vissza")) }
                    TextButton(onDismiss) { Text(tr("Mégse")) }
                    // Uploads the newest finished bitmap; a stroke still under the finger is not
                    // part of it.
                    Button({ onUpload(current) }) { Text(tr("📤 Feltöltés")) }
                }
            }
        }
    }
}

/** A photo on the map: the picture, who took it and when; its owner deletes it, anyone reports it. */
@Composable
fun PhotoViewDialog(repo: RiderRepository, photo: Photo, onDelete: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the URL; a failed download gives null through getOrNull, and BitmapFactory returns
    // null for bytes it cannot decode, so in both cases no picture is shown.
    val image by produceState<Bitmap?>(null, photo.url) {
        value = runCatching { repo.api.download(repo.api.absoluteUrl(photo.url)).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
    }
    var reporting by remember { mutableStateOf(false) }
    val reason = remember { mutableStateOf("privacy") }
    val comment = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(if (reporting) "🚩 Fotó jelentése" else "📷 ${photo.userName}")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (!reporting) {
                    image?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth()) }
                    // The tour name and the relative time are joined with a dot; a blank creation
                    // time is left out, and so is a missing tour name.
                    Text(listOfNotNull(photo.tourName, photo.createdAt.takeIf { it.isNotBlank() }?.let(::formatAgo)).joinToString(" · "))
                    if (photo.note.isNotBlank()) Text(photo.note)
                } else {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The first item of each pair is the reason id stored in the state; the
                        // second is the label shown.
                        listOf("privacy" to "Személyes adat", "plate" to "Rendszám", "offensive" to "Sértő", "other" to "Egyéb").forEach { (id, label) ->
                            FilterChip(reason.value == id, { reason.value = id }, label = { Text(tr(label)) })
                        }
                    }
                    OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Megjegyzés")) })
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            if (reporting) Button({
                // Busy is set before the coroutine starts, so the send button is disabled at once
                // and a second tap cannot send a second report.
                busy.value = true
                scope.launch { submitPhotoReport(repo, photo, reason, comment, context, onDismiss, error, busy) }
            }, enabled = !busy.value) { Text(tr("Küldés")) }
            else TextButton(onDismiss) { Text(tr("Bezárás")) }
        },
        dismissButton = {
            if (!reporting) FlowRow {
                // Deleting is offered only when the photo says its viewer may delete it; reporting
                // is always offered.
                if (photo.canDelete) TextButton(onDelete) { Text(tr("🗑 Törlés"), color = MaterialTheme.colorScheme.error) }
                TextButton({ reporting = true }) { Text(tr("🚩 Jelentés")) }
            } else TextButton({ reporting = false }) { Text(tr("Mégse")) }
        },
    )
}
