package hu.dorretro.ridershare.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.isExpired
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.SnackbarHostState

/** The tours tab: the group's tours, or one tour with what can be done with it. */
@Composable
internal fun ToursPane(
    repo: RiderRepository,
    tours: List<Tour>,
    selectedTourId: MutableState<Long?>,
    onPlan: (Tour?) -> Unit,
    onImport: () -> Unit,
    onShowOnMap: (Tour) -> Unit,
    onNavigate: (Tour) -> Unit,
    onProfile: (Long) -> Unit,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // If the selected id is no longer in tours, for example after a delete or a group change, this
    // is null and the list shows again.
    val selected = tours.firstOrNull { it.id == selectedTourId.value }
    fun onSelect(t: Tour?) { selectedTourId.value = t?.id }
    // Holds "expiry", "rate", "delete" or null; the when block at the end composes the dialog that
    // matches.
    var dialog by remember { mutableStateOf<String?>(null) }
    fun act(block: suspend () -> Unit) = attempt(scope, snackbar, block)
    Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (selected == null) {
            // Remembered inside the list branch, so the search text is dropped when a tour is
            // opened and starts empty on return.
            var query by remember { mutableStateOf("") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ onPlan(null) }) { Text(tr("Új túra tervezése")) }
                OutlinedButton(onImport) { Text(tr("📥 GPX import")) }
            }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(tr("🔎 Keresés név szerint")) }, singleLine = true)
            // The query is trimmed and matched case-insensitively; an empty query matches every
            // name, since every string contains "".
            val shown = tours.filter { it.name.contains(query.trim(), ignoreCase = true) }
            // Shown only when the group has no tours at all; a search with no hits just leaves the
            // list empty.
            if (tours.isEmpty()) Text(tr("Még nincs túra ebben a csapatban."))
            shown.forEach { t ->
                Column(Modifier.fillMaxWidth().clickable { onSelect(t) }.padding(vertical = 6.dp)) {
                    Text((if (t.favorite) "⭐ " else "") + "🗺 ${t.name}", style = MaterialTheme.typography.titleSmall)
                    Text(tourSummary(t) + " · 👍 ${t.likes}", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Ends the Column here so the detail part below is composed only for a selected tour.
            return@Column
        }
        // A local copy that the compiler can treat as non-null in the detail lambdas below.
        val t = selected
        TextButton({ onSelect(null) }) { Text(tr("← Túrák")) }
        Text(t.name, style = MaterialTheme.typography.titleLarge)
        Text(tourSummary(t), style = MaterialTheme.typography.bodySmall)
        if (t.description.isNotBlank()) Text(t.description)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ onNavigate(t) }) { Text(tr("Túra navigálása")) }
            OutlinedButton({ onShowOnMap(t) }) { Text(tr("Térkép")) }
            OutlinedButton({ act { toggleTourLike(repo, t) } }) { Text((if (t.likedByMe) "👍 " else "👍🏻 ") + t.likes) }
            OutlinedButton({ act { toggleTourFavorite(t, repo, scope, snackbar) } }) { Text(tr(if (t.favorite) "⭐ Kedvenc" else "☆ Kedvenc")) }
            // The label depends on whether the tour has expired, but either way the same expiry
            // dialog opens.
            OutlinedButton({ dialog = "expiry" }) { Text(tr(if (t.isExpired()) "📢 Újra közzététel" else "⏳ Lejárat beállítása")) }
            OutlinedButton({ dialog = "rate" }) { Text(tr("Értékelés")) }
            // The GPX text is built from the tour's waypoints and route at click time, and each
            // click gets a fresh state holder before the task is invoked.
            OutlinedButton({ scope.launch { GpxShareTask(context, t.name, tourGpx(t.name, t.waypoints, t.route), mutableStateOf(null))() } }) { Text(tr("📤 GPX")) }
            OutlinedButton({ onPlan(t) }) { Text(tr("Szerkesztés")) }
            // Offered only when the tour belongs to a group other than the selected one.
            if (t.groupId != repo.selectedGroup.value?.id) OutlinedButton({ act { selectTourGroup(repo, t) } }) { Text(tr("Csapat: ${t.groupName.orEmpty()}")) }
            TextButton({ dialog = "delete" }) { Text(tr("Törlés"), color = MaterialTheme.colorScheme.error) }
        }
        ElevationProfileCard(t.id)
        TourRecordsCard(t.id, t.name, onProfile = onProfile)
        when (dialog) {
            "expiry" -> TourExpiryDialog(t, { iso -> dialog = null; act { updateTourExpiry(t, repo, iso, scope, snackbar) } }, { dialog = null })
            "rate" -> TourRatingDialog(t.name, { dialog = null }) { up, comment ->
                dialog = null
                // The rating is sent first, then group data is refreshed so the new rating shows,
                // and only then does the thank-you toast appear.
                act { repo.api.rateTour(t.id, up, comment); repo.refreshGroupData(); toast(scope, snackbar, "Köszönjük az értékelést!") }
            }
            "delete" -> ConfirmDeleteDialog(tr("Törlöd ezt a túrát: ${t.name}?"), { dialog = null }) {
                // The dialog closes before the delete starts, so it is gone even when the delete
                // fails.
                dialog = null
                act { deleteTourAndReset(repo, t, scope, snackbar, selectedTourId) }
            }
        }
    }
}
