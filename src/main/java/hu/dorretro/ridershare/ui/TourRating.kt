/*
 * Shows a modal dialog where the user rates a tour as recommended or not, with an optional
 * comment. The comment is held in local state and sent with the chosen verdict to onRate. Cancel
 * or an outside dismiss calls onDismiss instead. The dialog stays shown while composed, so the
 * caller must remove it in these callbacks.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp

/**
 * The two rating buttons take the place of a confirm action, so the confirm slot is left empty.
 */
@Composable
fun TourRatingDialog(
    title: String,
    onDismiss: () -> Unit,
    onRate: (recommend: Boolean, comment: String) -> Unit
) {
    // The text survives recomposition but starts empty again each time the dialog re-enters
    // composition.
    var comment by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Mégsem") } },
        title = { Text("Tura értékelése") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "„$title” – értékeld, hogy a többiek is lássák.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // take(500) caps typed and pasted text alike, so a 520-character paste keeps its
                // first 500; a blank comment is still sent as "".
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Írd le a tapasztalatokat…") },
                    placeholder = { Text("Nem kötelező") },
                    minLines = 2
                )
                // Equal weights split the row in half, and maxLines = 1 stops the labels wrapping.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = { onRate(false, comment) },
                        modifier = Modifier.weight(1f)
                    ) { Text("👎 Nem", maxLines = 1) }
                    Button(
                        onClick = { onRate(true, comment) },
                        modifier = Modifier.weight(1f)
                    ) { Text("👍 Ajánlom", maxLines = 1) }
                }
            }
        }
    )
}
