package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog as ComposeDialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import hu.dorretro.ridershare.I18n
import hu.dorretro.ridershare.data.GeocodeResult
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.SharedPlace
import kotlinx.coroutines.launch
import hu.dorretro.ridershare.data.FuelStation
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.User
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.tr

/** A few choices under one title; each closes the dialog. */
@Composable
private fun ChoiceDialog(title: String, text: String?, choices: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(title)) },
        text = {
            Column {
                text?.let { Text(it) }
                choices.forEach { (label, act) -> OutlinedButton({ act() }, Modifier.fillMaxWidth()) { Text(tr(label)) } }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(tr("Bezárás")) } },
    )
}

/** A long-press on the map: navigate there, save it as a place, or hide there. */
@Composable
fun MapPointDialog(d: Dialog.MapPoint, navMode: String, open: (Dialog) -> Unit, onDismiss: () -> Unit) {
    val here = Waypoint(d.lat, d.lng, "Kijelölt pont")
    ChoiceDialog("📍 Kijelölt pont", "%.5f, %.5f".format(d.lat, d.lng), listOf(
        "🧭 Navigálás ide" to { open(Dialog.RouteStyle(listOf(here), here.name, navMode)) },
        "📍 Mentés helyként" to { open(Dialog.NewPoi(d.lat, d.lng)) },
        "🔒 Privát zóna ide" to { open(Dialog.EditZone(null, d.lat, d.lng)) },
    ), onDismiss)
}

/** A rider tapped on the map: how fresh the position is, a message or navigation to them. */
@Composable
fun RiderDialog(rider: RiderLocation, member: User?, navMode: String, open: (Dialog) -> Unit, onDismiss: () -> Unit) {
    ChoiceDialog(rider.name, listOfNotNull(formatSpeed(rider), formatAgo(rider.updatedAt)).joinToString(" · "), listOf(
        "💬 Üzenet neki" to { open(Dialog.SendMessage(member ?: User(rider.userId, rider.name, "", rider.color, rider.avatarUrl))) },
        "🧭 Navigáció hozzá" to { open(Dialog.RouteStyle(emptyList(), rider.name, navMode, followUserId = rider.userId)) },
    ), onDismiss)
}

/** A fuel station tapped on the map. */
@Composable
fun FuelDialog(station: FuelStation, navMode: String, open: (Dialog) -> Unit, onDismiss: () -> Unit) {
    val text = listOfNotNull(station.brand, station.fuels.takeIf { it.isNotEmpty() }?.joinToString(", ")).joinToString(" · ")
    ChoiceDialog("⛽ ${station.name}", text.ifEmpty { null }, listOf(
        "🧭 Navigálás ide" to { open(Dialog.RouteStyle(listOf(Waypoint(station.lat, station.lng, station.name)), station.name, navMode)) },
    ), onDismiss)
}

/** The route style for a navigation, where the vehicle has a choice; then it starts. */
@Composable
fun RouteStyleDialog(d: Dialog.RouteStyle, onStart: (Pending.Navigate) -> Unit, onDismiss: () -> Unit) {
    fun go(style: String?) = onStart(Pending.Navigate(d.targets, d.title, d.mode, null, style, d.followUserId))
    val choices = if (styleApplies(d.mode)) ROUTE_STYLES.map { s -> "${s.icon} ${s.label}" to { go(s.id) } }
        else listOf("🧭 Indulás" to { go(null) })
    ChoiceDialog("🧭 ${d.title}", null, choices, onDismiss)
}

/** Address search: places, towns and stations by name; a hit goes on the map or becomes the target. */
@Composable
fun AddressSearchDialog(repo: RiderRepository, near: Pair<Double, Double>?, onShow: (GeocodeResult) -> Unit, onNavigate: (GeocodeResult) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<GeocodeResult>?>(null) }
    fun search() = scope.launch { hits = runCatching { repo.api.search(query.trim(), I18n.lang, near, isFinal = true) }.getOrDefault(emptyList()) }
    ComposeDialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        setupAddressSearchWindow((LocalView.current.parent as? DialogWindowProvider)?.window)
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text(tr("Cím, település, hely, benzinkút…")) }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ search() }, enabled = query.isNotBlank()) { Text(tr("Keresés")) }
                    TextButton(onDismiss) { Text(tr("Bezárás")) }
                }
                hits?.let { if (it.isEmpty()) Text(tr("Nincs találat")) }
                LazyColumn {
                    items(hits.orEmpty()) { h ->
                        Column(Modifier.padding(vertical = 6.dp)) {
                            Text(h.name.ifBlank { h.displayName })
                            if (h.detail.isNotBlank()) Text(h.detail)
                            Row {
                                TextButton({ onNavigate(h) }) { Text(tr("🧭 Navigálás")) }
                                TextButton({ onShow(h) }) { Text(tr("🗺 Térképen")) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A place opened from a shared link. */
@Composable
fun SharedPlaceDialog(place: SharedPlace, navMode: String, onShow: () -> Unit, open: (Dialog) -> Unit, onDismiss: () -> Unit) {
    val text = listOfNotNull(place.note.takeIf { it.isNotBlank() }, place.by?.let { "👤 $it" }).joinToString("\n")
    ChoiceDialog("📍 ${place.name}", text.ifEmpty { null }, listOf(
        "🗺 Térképen" to onShow,
        "🧭 Navigálás ide" to { open(Dialog.RouteStyle(listOf(Waypoint(place.lat, place.lng, place.name)), place.name, navMode)) },
        "📍 Mentés helyként" to { open(Dialog.NewPoi(place.lat, place.lng)) },
    ), onDismiss)
}
