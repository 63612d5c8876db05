/*
 * Shows a tour's elevation profile as a card, loading the profile from the repository API once per
 * tour id. Points that lack a value are dropped, and altitude is plotted against distance on a
 * Compose Canvas with a grid, axis labels, a filled area and a line. Taps and drags both go
 * through pickNearest, which turns the pointer x back into a distance and stores the nearest point
 * in state. That state drives both the readout text above the chart and the marker drawn on it,
 * while niceStep rounds the axis steps so gridlines land on round values.
 */
package hu.dorretro.ridershare.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.ElevationProfile
import hu.dorretro.ridershare.repository
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

// Szintprofil diagram (Compose Canvas).

private val ACCENT = Color(0xFFE8600F)

/**
 * Splits range into count parts and rounds up to 1, 2, 2.5, 5 or 10 times a power of ten; for
 * example range 230 and count 3 give raw 76.7 and mag 10, so the result is 100. A count below 1
 * counts as 1, and a raw of zero or less uses magnitude 1.
 */
private fun niceStep(range: Double, count: Int): Double {
    val raw = range / maxOf(count, 1)
    val mag = 10.0.pow(floor(log10(if (raw > 0) raw else 1.0)))
    for (m in listOf(1.0, 2.0, 2.5, 5.0, 10.0)) if (raw <= m * mag) return m * mag
    return 10 * mag
}

/**
 * Takes metres: 12345 gives "12 km" (truncated), and 2500 gives "2,5 km" with the Hungarian
 * decimal comma.
 */
private fun km(m: Double) = if (m >= 10000) "${(m / 1000).toInt()} km" else
    String.format(Locale("hu", "HU"), "%.1f km", m / 1000)

@Composable
fun ElevationProfileCard(tourId: Long, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on tourId, so switching tours resets the profile to null until the new load finishes.
    var profile by remember(tourId) { mutableStateOf<ElevationProfile?>(null) }
    LaunchedEffect(tourId) {
        // Any failure of the call becomes null, which leaves the card empty rather than crashing.
        profile = runCatching { context.repository.api.tourElevation(tourId) }.getOrNull()
    }
    // Renders nothing while loading or after a failed load.
    val p = profile ?: return
    // Each entry is read as distance at index 0 and elevation at index 1, as xPos and yPos use
    // them.
    val pts = p.points.filter { it.size >= 2 && it[0] != null && it[1] != null }
        .map { it[0]!! to it[1]!! }
    // A line needs at least two points.
    if (pts.size < 2) return

    // Holds the selected point as a (distance, elevation) pair, and stays null until the first tap
    // or drag.
    var picked by remember(tourId) { mutableStateOf<Pair<Double, Double>?>(null) }
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant
    val density = LocalDensity.current

    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Text(
            "⛰ Szintprofil · ↗ ${p.ascent} m · ↘ ${p.descent} m · ${p.min}–${p.max} m",
            fontWeight = FontWeight.SemiBold,
        )
        picked?.let { pk ->
            Text(
                "${km(pk.first)} · ${pk.second.toInt()} m",
                color = ACCENT, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.TopStart) {
            // Uses the profile distance if it is positive, otherwise the last point's distance,
            // and never less than 1, so xPos never divides by zero.
            val total = (if (p.distance > 0) p.distance else pts.last().first).coerceAtLeast(1.0)
            var lo = p.min.toDouble()
            var hi = p.max.toDouble()
            // A span under 50 m is widened to 50 around its midpoint; min 100 and max 120 become
            // 85..135.
            if (hi - lo < 50) { val mid = (hi + lo) / 2; lo = mid - 25; hi = mid + 25 }
            // With 85..135, the range 50 gives step 20, and snapping then gives lo 80 and hi 140.
            val step = niceStep(hi - lo, 3)
            lo = floor(lo / step) * step
            hi = ceil(hi / step) * step
            val padL = with(density) { 38.dp.toPx() }; val padB = with(density) { 18.dp.toPx() }; val padT = with(density) { 6.dp.toPx() }
            // Remembered per text colour; textAlign is changed on it during each draw.
            val label = remember(textColor) {
                Paint().apply { color = textColor.toArgb(); textSize = with(density) { 11.dp.toPx() }; isAntiAlias = true }
            }

            Canvas(
                Modifier.fillMaxWidth().height(150.dp)
                    .pointerInput(tourId) {
                        detectTapGestures(onTap = { o ->
                            pickNearest(padL, total, pts, { picked = it }, o.x, size.width.toFloat())
                        })
                    }
                    .pointerInput(tourId) {
                        detectDragGestures(
                            onDragEnd = {},
                            onDrag = { ch, _ ->
                                pickNearest(padL, total, pts, { picked = it }, ch.position.x, size.width.toFloat())
                            },
                        )
                    }
            ) {
                val w = size.width; val h = size.height
                // xPos maps 0..total onto padL..w, and yPos maps lo..hi onto the bottom..top of
                // the plot, inverted because canvas y grows downward.
                fun xPos(d: Double) = (padL + d / total * (w - padL)).toFloat()
                fun yPos(v: Double) = (padT + (1 - (v - lo) / (hi - lo)) * (h - padT - padB)).toFloat()

                // rács + Y felirat
                var v = lo
                // The 0.1 slack keeps floating-point drift from dropping the gridline at hi.
                while (v <= hi + 0.1) {
                    drawLine(textColor.copy(alpha = 0.15f), Offset(padL, yPos(v)), Offset(w, yPos(v)), strokeWidth = 1f)
                    label.textAlign = Paint.Align.RIGHT
                    drawContext.canvas.nativeCanvas.drawText(v.toInt().toString(), padL - 6, yPos(v) + label.textSize / 3, label)
                    v += step
                }
                // X felirat
                val dStep = niceStep(total, 4)
                var d = 0.0
                // The 1-metre slack lets a label fall exactly at total.
                while (d <= 1 + total) {
                    // The "0" label sits at padL, so it is left-aligned to stay clear of the Y
                    // labels.
                    label.textAlign = if (d == 0.0) Paint.Align.LEFT else Paint.Align.CENTER
                    drawContext.canvas.nativeCanvas.drawText(if (d == 0.0) "0" else km(d), xPos(d), h - 2, label)
                    d += dStep
                }
                // vonal és kitöltés
                val line = Path()
                pts.forEachIndexed { i, pt ->
                    val x = xPos(pt.first); val y = yPos(pt.second)
                    if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
                }
                // Closes the line down to the lo baseline to form the filled area.
                val area = Path().apply {
                    addPath(line)
                    lineTo(xPos(pts.last().first), yPos(lo)); lineTo(xPos(pts.first().first), yPos(lo)); close()
                }
                drawPath(
                    area,
                    Brush.verticalGradient(listOf(ACCENT.copy(alpha = 0.5f), ACCENT.copy(alpha = 0.05f)), padT, h - padB)
                )
                drawPath(line, ACCENT, style = Stroke(width = 2.5.dp.toPx()))
                picked?.let { pk ->
                    drawLine(textColor.copy(alpha = 0.5f), Offset(xPos(pk.first), padT), Offset(xPos(pk.first), h - padB), strokeWidth = 1.5f)
                    drawCircle(Color.White, 6.dp.toPx(), Offset(xPos(pk.first), yPos(pk.second)))
                    drawCircle(ACCENT, 4.dp.toPx(), Offset(xPos(pk.first), yPos(pk.second)))
                }
            }
        }
    }
}

// A koppintási / húzási X pozícióhoz legközelebbi pontot választja ki.
private fun pickNearest(
    padL: Float, total: Double, pts: List<Pair<Double, Double>>,
    set: (Pair<Double, Double>?) -> Unit, x: Float, width: Float,
) {
    // The pointer x becomes a clamped fraction of the plot width times total; with padL 100, width
    // 1100 and x 600 it is half of total. The nearest point by distance wins, and on a tie the
    // earlier one is chosen.
    val d = ((x - padL) / (width - padL)).coerceIn(0f, 1f) * total
    val best = pts.minByOrNull { abs(it.first - d) }
    set(best)
}
