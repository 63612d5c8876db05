/*
 * Runs the GPX share for a named tour and shows a fixed message in hint if that throws.
 */
package hu.dorretro.ridershare.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class GpxShareTask(private val context: Context, private val name: String, private val gpx: String, private val hint: MutableState<String?>) {
    suspend operator fun invoke() { runCatching { shareTourGpx(context, name, gpx) }.onFailure { hint.value = "A GPX exportja nem sikerült" } }
}
