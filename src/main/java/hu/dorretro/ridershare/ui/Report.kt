/*
 * Shows a modal dialog naming what is being reported and collects a free-text description, which
 * is passed to the caller's suspend send function. The text, a busy flag and an error message are
 * held in remembered Compose state. Pressing confirm sets busy, clears the error and launches send
 * in a scope tied to the composition. Success calls onDone with a fixed confirmation. Failure
 * shows the exception message under the field, and while busy the dialog cannot be dismissed.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * "Bejelentés" (report) modal: shows the reported target and lets the rider
 * write a description, which is passed to [send] for the admin.
 */

private val KIND_LABELS = mapOf(
    "poi" to "📍 Hely",
    "photo" to "📷 Fotó",
    "tour" to "🏁 Túra",
    "point" to "🗺 Térképpont",
    "user" to "👤 Felhasználó",
    "message" to "💬 Üzenet",
    "block" to "⛔ Nem járható szakasz",
    "nogo" to "🚫 Tiltott terület",
    "other" to "🚩 Egyéb",
)

@Composable
fun ReportDialog(
    target: ReportTarget,
    send: suspend (String) -> Unit,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(
                enabled = text.trim().length >= 3 && !busy,
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // runCatching turns any exception from send into a failure, so an error
                        // becomes a message in the dialog instead of leaving the coroutine; onDone
                        // runs only when send returns normally.
                        runCatching { send(text) }
                            .onSuccess { onDone("Bejelentés elküldve.") }
                            .onFailure { error = "Hiba: ${it.message ?: "sikertelen"}" }
                        // Reset after both outcomes so the buttons re-enable, which lets the rider
                        // retry with the same text after a failure.
                        busy = false
                    }
                },
            ) { Text(if (busy) "Küldés…" else "Küldés az adminnak") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Mégsem") } },
        title = { Text("Bejelentés") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A kind missing from KIND_LABELS gets the same label as "other".
                val label = KIND_LABELS[target.kind] ?: "🚩 Egyéb"
                // A blank targetName shows the label alone, e.g. "📷 Fotó"; otherwise it reads "📷
                // Fotó: name".
                val subject = if (target.targetName.isBlank()) "" else ": ${target.targetName}"
                Text("$label$subject", fontWeight = FontWeight.Bold)
                if (target.lat != null && target.lng != null) {
                    // Shown only when both coordinates are non-null, rounded to five decimals,
                    // e.g. 47.497912 becomes 47.49791.
                    Text("📍 %.5f, %.5f".format(target.lat, target.lng),
                        style = MaterialTheme.typography.bodySmall)
                }
                // Every edit keeps only the first 500 characters; confirm needs at least 3 after
                // trimming, so "  ab " keeps it disabled.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Mit szeretnél jelenteni? (kötelező, min. 3 karakter)") },
                    singleLine = false,
                    minLines = 3,
                    maxLines = 6,
                )
                // Copied to a local so the null check smart-casts; the delegated state property
                // itself cannot be smart-cast.
                val errorText = error
                if (errorText != null) Text(errorText, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
