/*
 * Shows a modal leaderboard that loads rankings from the repository for a chosen period and
 * displays them as a scrollable list. The selected period survives recreation, while the loaded
 * board and error are plain remembered state. The effect keyed on the period reloads both whenever
 * the tab changes. The body then shows exactly one of four states in a fixed order: error,
 * spinner, empty message or rows, with each row drawn by LeaderboardRowItem.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.Leaderboard
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaderboardDialog(
    repo: RiderRepository, myId: Long?,
    onProfile: (Long) -> Unit, onDismiss: () -> Unit,
    /** A SAJÁT eszközön számolt rangsor. */
    onLocal: (() -> Unit)? = null,
) {
    // Starts on "week", which must match a key in PERIODS or no segment appears selected; after
    // recreation the period is restored, but board is not, so the effect loads it again.
    var period by rememberSaveable { mutableStateOf("week") }
    var board by remember { mutableStateOf<Leaderboard?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on period, so picking another tab cancels the running load and starts a new one for
    // the new key.
    LaunchedEffect(period) {
        // Clearing both first makes the spinner replace the previous period's board or error while
        // the new load runs.
        board = null
        error = null
        // A failure without a message falls back to the generic text; a cancelled load (the tab
        // changed) stops without writing anything.
        runCatching { repo.leaderboard(period) }
            .onSuccess { board = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Nem sikerült betölteni" }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Bezárás") } },
        title = { Text("Rangsor") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // Each pair destructures into the repository key and the visible label; the
                    // index and list size give the first, middle and last segments their shapes.
                    PERIODS.forEachIndexed { i, (key, label) ->
                        SegmentedButton(
                            selected = period == key,
                            onClick = { period = key },
                            shape = SegmentedButtonDefaults.itemShape(i, PERIODS.size),
                        ) { Text(label) }
                    }
                }
                // The local-ranking button appears only when the caller supplies a handler.
                if (onLocal != null) {
                    OutlinedButton(
                        onClick = onLocal,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("📍 Saját eszközön számolt km") }
                }

                // Copying the delegated state into locals lets the checks below smart-cast, so
                // current.rows is reachable without a null assertion.
                val err = error
                val current = board
                // Error is tested before board because a failed load leaves board null, which
                // would otherwise keep the spinner showing forever.
                when {
                    err != null ->
                        Text(err, color = MaterialTheme.colorScheme.error)
                    current == null ->
                        Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    current.rows.isEmpty() ->
                        Text(
                            "Ebben az időszakban még senki nem gurult az appal.",
                            Modifier.padding(vertical = 16.dp),
                        )
                    else ->
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 440.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // userId is the item key, so it must be unique within rows, because
                            // LazyColumn rejects duplicate keys.
                            items(current.rows, key = { it.userId }) { row ->
                                LeaderboardRowItem(row, myId, onProfile, repo)
                            }
                        }
                }

                Text(
                    "A km akkor számolódik, amikor az app küldi a pozíciót " +
                        "(barangolás vagy navigáció).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/**
 * Each segment's order, repository key and label come from this list, and the initial period above
 * must be one of its keys.
 */
private val PERIODS = listOf("day" to "Napi", "week" to "Heti", "month" to "Havi")
