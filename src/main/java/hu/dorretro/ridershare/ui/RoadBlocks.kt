/*
 * Provides Compose UI for marking road blocks and for viewing gate/info points and saved blocks. A
 * bottom bar guides drawing a block segment from a caller-supplied count of tapped points. A
 * dialog collects the reason, duration and note for saving a block. Two info dialogs show a saved
 * point or block with optional actions. The composables share no state with one another: callers
 * pass counts and callbacks and decide what happens on save, delete, share or report.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.RoadBlock
import hu.dorretro.ridershare.data.RoadGate

/**
 * Public map from reason key to emoji. BlockInfoDialog falls back to ⛔ for any reason key not
 * listed here, so new keys added to BLOCK_REASONS also need an entry here to get their own icon.
 */
val BLOCK_ICONS = mapOf("private" to "🚧", "closed" to "⛔", "impassable" to "🌳", "other" to "❓")
/**
 * Ordered reason options for the radio list, and their keys are what onSave receives as reason.
 * The first entry, "private", matches the save dialog's default selection.
 */
private val BLOCK_REASONS = listOf(
    "private" to "🚧 Magánút",
    "closed" to "⛔ Lezárva",
    "impassable" to "🌳 Járhatatlan (sár, kidőlt fa…)",
    "other" to "❓ Egyéb",
)
/**
 * Duration choices in days, where null means permanent and is the chip selected by default. The
 * chosen value reaches onSave unchanged, for example picking "1 hét" gives days = 7.
 */
private val BLOCK_DAYS = listOf(
    null to "Végleges", 1 to "1 nap", 7 to "1 hét", 30 to "1 hónap", 90 to "3 hónap", 365 to "1 év",
)

/**
 * Drawing-mode toolbar where points is the number of taps placed so far and the caller owns the
 * point list. Undo is enabled from one point, but saving needs at least two (a start and an end).
 * For example, points = 1 leaves Vissza active but the save button disabled.
 */
@Composable
fun BlockDrawBar(points: Int, onUndo: () -> Unit, onCancel: () -> Unit, onDone: () -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), shadowElevation = 8.dp,
        border = BorderStroke(2.dp, Color(0xFFD92D20))) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("⛔ Koppints a nem járható szakasz elejére és végére – a vonal magától követi az utat a kanyarokkal. Ha rossz úton menne, koppints közé egy pontot.")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                TextButton(onUndo, enabled = points > 0) { Text("Vissza") }
                TextButton(onCancel) { Text("Mégse") }
                Button(onDone, enabled = points >= 2,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD92D20), contentColor = Color.White)
                ) { Text("Útlezárás mentése") }
            }
        }
    }
}

/**
 * Keeps its own remembered selections, starting with reason "private", a permanent duration and an
 * empty note. Confirming passes them to onSave with the note trimmed, and dismissing discards
 * them. The dialog never hides itself, so the caller must stop showing it in onSave or onDismiss.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BlockSaveDialog(onDismiss: () -> Unit, onSave: (reason: String, days: Int?, note: String) -> Unit) {
    var reason by remember { mutableStateOf("private") }
    var days by remember { mutableStateOf<Int?>(null) }
    var note by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onSave(reason, days, note.trim()) }) { Text("Mentés") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Mégse") } },
        title = { Text("Nem járható út") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
                Text("Az útvonaltervező (mindenkinek) kikerüli. Látszik, ki és mikor jelölte.",
                    style = MaterialTheme.typography.bodySmall)
                // The whole row is clickable, so tapping the label selects the reason just as
                // tapping the radio button does.
                BLOCK_REASONS.forEach { (key, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason = key }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == key, onClick = { reason = key }); Text(label)
                    }
                }
                Text("Meddig", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chip selection compares with ==, so null matches only the "Végleges" entry.
                    // Tapping a chip always sets that value rather than toggling it off, so
                    // exactly one duration stays selected.
                    BLOCK_DAYS.forEach { (n, label) ->
                        FilterChip(selected = days == n, onClick = { days = n }, label = { Text(label) })
                    }
                }
                // Input is cut to 300 characters on every change. Whitespace is trimmed only at
                // save, so the limit counts untrimmed text.
                OutlinedTextField(note, { note = it.take(300) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Megjegyzés (opcionális)") }, placeholder = { Text("pl. kerítés lent, átjárás max. kerékpárig") })
            }
        }
    )
}

/** Map-picked info point (gate/marker) – tap details. */
@Composable
fun GateInfoDialog(
    gate: RoadGate, onDismiss: () -> Unit, onMarkBlock: () -> Unit, onNavigate: () -> Unit,
    onAdminEdit: (() -> Unit)? = null, onAdminDelete: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null, onReport: (() -> Unit)? = null,
) {
    // Only category "gate" gets the block-marking action and the map-editing hint. Every other
    // category is treated as a plain info point and offers navigation instead.
    val isGate = gate.category == "gate"
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            if (isGate) Button(onMarkBlock) { Text("🚧 Az út nem járható") }
            else Button(onNavigate) { Text("🧭 Odavezetés") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Bezárás") } },
        title = { Text((if (isGate) "🚧" else "📍") + " " + gate.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (gate.note.isNotBlank()) Text(gate.note)
                Text("Rögzítette: ${gate.createdByName} · ${formatDate(gate.createdAt)}",
                    style = MaterialTheme.typography.bodySmall)
                if (isGate) Text("Térképszerkesztési feladat: ha emiatt nem járható az út, jelöld be a szakaszt, és a tervező kikerüli.",
                    style = MaterialTheme.typography.bodySmall)
                // Each optional action appears only when its callback is non-null. The admin row
                // is shown if either edit or delete is given, and then holds just the buttons
                // provided.
                if (onShare != null) OutlinedButton(onShare) { Text("📤 Megosztás") }
                if (onReport != null) TextButton(onReport) { Text("🚩 Bejelentés", color = Color(0xFF888888), style = MaterialTheme.typography.bodySmall) }
                if (onAdminEdit != null || onAdminDelete != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (onAdminEdit != null) TextButton(onAdminEdit) { Text("Szerkesztés") }
                    if (onAdminDelete != null) TextButton(onAdminDelete) { Text("🗑 Törlés", color = Color(0xFFD92D20)) }
                }
            }
        })
}

/**
 * Close is the confirm button here, while the remove action sits in the dismiss slot and appears
 * only when block.canDelete is true.
 */
@Composable
fun BlockInfoDialog(block: RoadBlock, onDismiss: () -> Unit, onDelete: () -> Unit, onReport: (() -> Unit)? = null) {
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Bezárás") } },
        dismissButton = { if (block.canDelete) TextButton(onDelete) { Text("Megszüntetem") } },
        title = { Text("${BLOCK_ICONS[block.reason] ?: "⛔"} ${block.reasonLabel} – nem járható") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (block.note.isNotBlank()) Text(block.note)
                Text("Jelölte: ${block.createdByName} · ${formatDate(block.createdAt)}",
                    style = MaterialTheme.typography.bodySmall)
                // A null until is shown as permanent, matching the null "Végleges" duration that
                // can be chosen at save time.
                Text(block.until?.let { "Lejár: ${formatDate(it)}" } ?: "Végleges",
                    style = MaterialTheme.typography.bodySmall)
                if (onReport != null) TextButton(onReport) { Text("🚩 Bejelentés", color = Color(0xFF888888), style = MaterialTheme.typography.bodySmall) }
            }
        })
}
