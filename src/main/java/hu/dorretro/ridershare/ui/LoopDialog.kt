/*
 * Shows a modal dialog where the user picks a loop-tour distance and an optional starting heading,
 * then passes them back as LoopParams. The distance is held as raw digit text, and a clamped
 * integer is derived from it on every recomposition. That integer enables the confirm button and
 * is the value given to onGenerate. The dialog never hides itself; the caller reacts to onGenerate
 * or onDismiss.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Headings are compass degrees in 45° steps, running clockwise from 0. The null key in the first
 * pair is the "no preferred direction" option, and its chip is selected when dir is null.
 */
private val LOOP_DIRS =
    listOf(
        null to "\ud83c\udfb2 B\u00e1rmerre", 0 to "\u2b06\ufe0f \u00c9szak", 45 to "\u2197\ufe0f \u00c9szakkelet", 90 to "\u27a1\ufe0f Kelet",
        135 to "\u2198\ufe0f D\u00e9lkelet", 180 to "\u2b07\ufe0f D\u00e9l", 225 to "\u2199\ufe0f D\u00e9lnyugat", 270 to "\u2b05\ufe0f Nyugat",
        315 to "\u2196\ufe0f \u00c9szaknyugat",
    )

/** Körtúra-generátor párbeszéd: táv (5–400 km) + opcionális kilépő-irány; utána szerkesztés + mentés. */
@Composable
fun LoopDialog(
    initial: LoopParams?,
    from: String,
    onGenerate: (LoopParams) -> Unit,
    onDismiss: () -> Unit,
) {
    // The distance is kept as text so the field can be empty or partial while typing. It defaults
    // to 60 when no initial params are given.
    var km by remember { mutableStateOf((initial?.km ?: 60).toString()) }
    var dir by remember { mutableStateOf(initial?.direction) }
    // Empty text gives null, which disables confirm. Other values clamp into 5..400, so "3"
    // submits 5 and "999" submits 400 while the field still shows the typed text.
    val kmInt = km.toIntOrNull()?.coerceIn(5, 400)
    // The confirm click only calls onGenerate when kmInt is non-null, matching the enabled flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Körtúra") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    "Kör $from, vissza ugyanide – a választott járműprofillal és stílussal " +
                        "(alapból offroad, amíg lehet), a tiltásokat és a nem járható szakaszokat kerülve. " +
                        "Utána szerkesztheted, és túraként mentheted.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Non-digits are dropped and input is capped at three characters, so toIntOrNull
                // cannot overflow.
                OutlinedTextField(
                    value = km, onValueChange = { v -> km = v.filter { it.isDigit() }.take(3) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Táv (km)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A preset chip is highlighted only when the text exactly equals its value, so
                    // "060" leaves the 60 chip unselected.
                    listOf(30, 60, 100, 150).forEach { v ->
                        FilterChip(selected = km == v.toString(), onClick = { km = v.toString() }, label = { Text("$v km") })
                    }
                }
                Text("Merre induljon", fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    LOOP_DIRS.forEach { (v, label) ->
                        FilterChip(selected = dir == v, onClick = { dir = v }, label = { Text(label) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { kmInt?.let { onGenerate(LoopParams(it, dir)) } }, enabled = kmInt != null) {
                Text("Tervezés")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Mégse") } },
    )
}
