/*
 * Shared POI interface pieces: a list of visibility options, a list of filter categories, a
 * category icon, a visibility badge and an edit dialog. The dialog keeps name, category, note and
 * visibility in remembered state, seeded from its initial parameters. The user changes that state
 * through a text field, speech input, a category grid, a note field and visibility chips. On
 * confirm, save() checks the input, calls onVisibility first when the chips were shown, then
 * passes the trimmed name, the category id and the trimmed note to onSave.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A POI űrlapon választható láthatóságok: kód és felirat. */
val POI_VISIBILITIES = listOf(
    "public" to "🌍 Mindenki",
    "team" to "👥 Csapat",
    "private" to "🔒 Privát",
)

/** A szűrőben kapcsolható POI kategóriák. */
val POI_FILTER = listOf(
    PoiCategory.FUN,
    PoiCategory.MUD,
    PoiCategory.FOOD,
    PoiCategory.WASH,
    PoiCategory.GATE,
    PoiCategory.DANGER,
)

/** A POI kategória ikonja. */
@Composable
fun PoiCategoryIcon(category: PoiCategory, size: Dp = 28.dp) {
    // The category label doubles as the image's content description, and the icon is drawn as a
    // square of the given size.
    Image(
        painterResource(category.icon),
        category.label,
        Modifier.size(size),
    )
}

/** A láthatóság kis jelvénye. */
fun visibilityMark(visibility: String): String = when (visibility) {
    "private" -> " 🔒"
    "team" -> " 👥"
    else -> ""
}

/**
 * POI űrlap: név + ikon-kategória + megjegyzés, esetleg láthatóság.
 *
 *  - A név diktálással is megadható.
 *  - A láthatóság csak akkor választható, ha a hívó megadja az initialVisibility-t,
 *    és nem SAR módban vagyunk.
 *  - SAR módban a megjegyzés mező mindig látszik.
 */
@Composable
fun PoiEditDialog(
    title: String,
    initialName: String = "",
    initialCategory: String? = null,
    initialNote: String = "",
    sar: Boolean = false,
    initialVisibility: String? = null,
    onVisibility: (String) -> Unit = {},
    onDismiss: () -> Unit,
    onSave: (name: String, category: String?, note: String) -> Unit,
) {
    // The state is remembered without keys, so the initial parameters only seed it on first
    // composition and later changes to them do not reset the fields.
    var name by remember { mutableStateOf(initialName) }
    // A null category means nothing is chosen yet, which keeps saving disabled until a grid card
    // is tapped.
    var category by remember { mutableStateOf(PoiCategory.of(initialCategory)) }
    var note by remember { mutableStateOf(initialNote) }
    // The "public" fallback is never reported when initialVisibility is null, because both the
    // chips and the onVisibility call require it to be non-null.
    var visibility by remember { mutableStateOf(initialVisibility ?: "public") }
    // Dictated text replaces the whole name and is cut to 100 characters, the same limit as typed
    // input.
    val speech = rememberSpeechInput { name = it.take(100) }
    // A name made only of whitespace counts as empty here, and this flag gates the confirm button.
    val ready = name.isNotBlank() && category != null

    // The check is repeated because the keyboard Done action calls save() directly, whatever state
    // the confirm button is in.
    fun save() {
        if (name.isNotBlank() && category != null) {
            // This uses the same condition as the chip row, so visibility is reported only when
            // the user could pick it, and always before onSave.
            if (initialVisibility != null && !sar) onVisibility(visibility)
            // Trimming happens only here, so the stored state keeps its whitespace; the !! is
            // needed because a delegated local variable cannot be smart-cast.
            onSave(name.trim(), category!!.id, note.trim())
        }
    }

    // Both an outside tap and "Mégse" call onDismiss without saving anything.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { save() }, enabled = ready) { Text("Mentés a térképre") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Mégse") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Pressing Done on the keyboard submits the form through save().
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(100) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    label = { Text("Név") },
                    placeholder = { Text("pl. Surdi kapu") },
                    trailingIcon = { IconButton(onClick = speech) { Text("🎤") } },
                )
                // Ikon-rács, soronként 3 kategória. A kezdeti kategória mindig látszik;
                // SAR módban a FUN, FOOD és a csak vezénylői kategóriák rejtettek,
                // egyébként a SAR kategóriák.
                val categories = PoiCategory.entries.filter {
                    // The initial category is always kept, even when the mode would hide it, so an
                    // existing POI's category stays visible and selected; for example, outside SAR
                    // mode a category with the sar flag appears only if it is the initial one.
                    it.id == initialCategory || if (sar)
                        it != PoiCategory.FUN && it != PoiCategory.FOOD && !it.dispatcherOnly
                    else !it.sar
                }
                // Seven categories become rows of 3, 3 and 1.
                categories.chunked(3).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each card takes weight 1f, so a full row splits its width into thirds.
                        row.forEach { c ->
                            val chosen = c == category
                            OutlinedCard(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable {
                                        // A category with details fills in its own label as the
                                        // name only when the name is blank, so a typed name is
                                        // never overwritten.
                                        category = c
                                        if (c.details != null && name.isBlank()) name = c.label
                                    },
                                border = BorderStroke(
                                    if (chosen) 2.dp else 1.dp,
                                    if (chosen) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outlineVariant,
                                ),
                            ) {
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    PoiCategoryIcon(c, 30.dp)
                                    Text(
                                        c.label,
                                        fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
                                        style = MaterialTheme.typography.labelMedium,
                                        textAlign = TextAlign.Center,
                                        maxLines = 2,
                                    )
                                }
                            }
                        }
                        // A short last row is padded with spacers; a row with one card gets two
                        // spacers, so the card stays one third wide instead of stretching.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // The hint stays visible until a category is picked, which is the same moment
                // ready can become true.
                if (category == null) {
                    Text(
                        "Válassz kategóriát.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The category's details text becomes the note field's placeholder and changes its
                // label to "Leírás".
                val detailLabel = category?.details
                // Switching to a category without details hides the note field again if the note
                // is blank and SAR mode is off, but a note that already has text is never hidden.
                if (sar || detailLabel != null || note.isNotBlank()) {
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(1000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(if (detailLabel != null) "Leírás" else "Megjegyzés (nem kötelező)")
                        },
                        placeholder = { detailLabel?.let { Text(it) } },
                        minLines = 2,
                    )
                }
                if (initialVisibility != null && !sar) {
                    Text("Ki látja?", style = MaterialTheme.typography.labelLarge)
                    // Horizontal scrolling lets the three chips fit on narrow screens.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping a chip only changes local state; the choice reaches onVisibility
                        // when the form is saved.
                        POI_VISIBILITIES.forEach { (code, vlabel) ->
                            FilterChip(
                                selected = visibility == code,
                                onClick = { visibility = code },
                                label = { Text(vlabel) },
                            )
                        }
                    }
                }
            }
        },
    )
}
