package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
