/*
 * Lets the user list, add, edit and delete privacy zones, where their position is hidden from
 * others, and pick each zone's name and radius. The list dialog only shows zones and forwards
 * edit, delete, add and dismiss to caller callbacks. The edit dialog holds its own text state,
 * keeps the radius as a count of hundreds of metres, and calls onSave with the trimmed name and
 * the radius in metres only when both inputs are valid.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.PrivacyZone
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Upper bound on the radius in hundreds of metres, so the largest zone is 5000 m; both the
 * validation in the edit dialog and the slider's range use it.
 */
private const val MAX_HUNDREDS = 50

/** Rövid méteres távolságcímke ("300 m", "1,5 km"). */
fun zoneRadiusLabel(meters: Int): String =
    if (meters < 1000) "$meters m"
    else String.format(Locale.forLanguageTag("hu-HU"), "%.1f km", meters / 1000.0)

/**
 * Holds no state of its own: what is shown depends entirely on zones, and every action goes back
 * through a callback for the caller to handle.
 */
@Composable
fun PrivacyZonesDialog(
    zones: List<PrivacyZone>,
    onAdd: () -> Unit,
    onEdit: (PrivacyZone) -> Unit,
    onDelete: (PrivacyZone) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Privát zónák") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Ezeken a helyeken senki nem látja a pozíciódat (pl. otthon, munkahely) – barangolás és navigáció közben sem.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // An empty list shows this placeholder instead of any rows; the explanatory text
                // and the add button still appear.
                if (zones.isEmpty()) {
                    Text("Még nincs privát zónád.", modifier = Modifier.fillMaxWidth())
                }
                // Each row's buttons capture their own zone, so onEdit and onDelete receive the
                // exact object that row displays.
                for (z in zones) {
                    ListItem(
                        headlineContent = { Text("🔒 ${z.name}") },
                        supportingContent = { Text("${zoneRadiusLabel(z.radius)} körzetben rejtve") },
                        trailingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = { onEdit(z) }) { Text("Szerkeszt") }
                                TextButton(onClick = { onDelete(z) }) {
                                    Text("Töröl", color = MaterialTheme.colorScheme.error)
                                }
                            }
                        },
                    )
                }
            }
        },
        confirmButton = { Button(onClick = onAdd) { Text("+ Új privát zóna") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Kész") } },
    )
}

/**
 * Privát zóna létrehozása/szerkesztése. [zone] == null -> új zóna.
 */
@Composable
fun PrivacyZoneEditDialog(
    zone: PrivacyZone?,
    onDismiss: () -> Unit,
    onSave: (name: String, radiusMeters: Int) -> Unit,
) {
    // remember has no key, so both fields are set once when the dialog enters composition; a
    // different zone passed in later does not reset them.
    var name by remember { mutableStateOf(zone?.name ?: "Otthon") }
    // Integer division drops any remainder, so a stored radius of 350 shows as "3" and is saved
    // back as 300 m unless changed; a new zone starts at 300 m, shown as "3".
    var hundreds by remember { mutableStateOf(((zone?.radius ?: 300) / 100).toString()) }
    // h is null for empty text, 0, or anything above 50; these are the cases the field flags as
    // errors.
    val h = hundreds.toIntOrNull()?.takeIf { it in 1..MAX_HUNDREDS }
    val valid = name.isNotBlank() && h != null
    // valid guarantees h is non-null here, so the !! cannot fail; for example hundreds "15" saves
    // 1500 m. When the form is invalid the lambda does nothing.
    val confirm = { if (valid) onSave(name.trim(), h!! * 100) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (zone == null) "Új privát zóna" else "Privát zóna szerkesztése") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Names are cut to 60 characters as typed; pressing Done runs confirm, which is
                // ignored while the form is invalid.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(60) },
                    label = { Text("Zóna neve") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { confirm() }),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keeps only digits and at most two, so the text can reach 99; values from 51
                    // to 99 and 0 are kept but marked as errors.
                    OutlinedTextField(
                        value = hundreds,
                        onValueChange = { v -> hundreds = v.filter(Char::isDigit).take(2) },
                        label = { Text("Méretarány (×100 m)") },
                        singleLine = true,
                        isError = h == null,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { confirm() }),
                        modifier = Modifier.weight(1f),
                    )
                    // Shows the allowed range while the input is invalid, otherwise the resulting
                    // distance, e.g. 15 gives "1,5 km".
                    Text(
                        if (h == null) "1–50" else "= ${zoneRadiusLabel(h * 100)}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // 48 steps between 1 and 50 give 50 integer positions; an invalid entry shows the
                // thumb at 1, and dragging overwrites the text field.
                Slider(
                    value = (h ?: 1).toFloat(),
                    onValueChange = { hundreds = it.roundToInt().toString() },
                    valueRange = 1f..MAX_HUNDREDS.toFloat(),
                    steps = 48,
                )
                Text(
                    "A pont körül ennyi méteren belül a pozíciód senkinek nem látszik.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { Button(onClick = confirm, enabled = valid) { Text("Mentés") } },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Mégse") } },
    )
}
