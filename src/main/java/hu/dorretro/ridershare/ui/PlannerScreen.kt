/*
 * Plans a tour: waypoints are added by tapping the map, dragged, renamed, reordered, reversed or
 * deleted, and the route is fetched again from the server whenever the points, vehicle options or
 * route style change. Every edit goes through change, which keeps a list of waypoint snapshots and
 * a position in it, so undo and redo move the position and later edits cut off the redo branch.
 * Fuel stops and loop tours are asked from the server and merged into the waypoints as ordinary
 * edits. The tour is saved as a JSON body built from the current state, or exported as a GPX file
 * shared through a FileProvider URI.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.RouteOption
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.tr
import java.io.File
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Swaps two entries of a list. */
internal fun <T> swap(list: List<T>, i: Int, j: Int): List<T> = list.toMutableList().apply { this[i] = list[j]; this[j] = list[i] }

/** A new waypoint list that undo can go back from: later redo steps are dropped. */
internal fun change(
    waypoints: MutableState<List<Waypoint>>,
    history: MutableState<List<List<Waypoint>>>,
    hpos: MutableIntState,
    dirty: MutableState<Boolean>,
    next: List<Waypoint>,
) {
    // Snapshots after the current position are dropped before the new one is added: five snapshots
    // at position 2 keep entries 0 to 2 and gain a fourth, and the position becomes 3.
    history.value = history.value.take(hpos.intValue + 1) + listOf(next)
    hpos.intValue = history.value.lastIndex
    waypoints.value = next
    // Set on every edit, undo and redo alike.
    dirty.value = true
}

/** Leaves manual-segment mode: new points are routed again. */
internal fun stopManual(manualMode: MutableState<Boolean>, manualInsertAt: MutableState<Int?>) {
    // Clearing the insert position as well makes later taps append at the end again.
    manualMode.value = false
    manualInsertAt.value = null
}

/**
 * Fuel stops along the planned route for the rider's range, each inserted as a waypoint between the
 * two waypoints it lies between. Without a range it asks for one first.
 */
internal fun CoroutineScope.insertFuelStops(
    route: MutableState<Route?>,
    fuelBusy: MutableState<Boolean>,
    repo: RiderRepository,
    waypoints: MutableState<List<Waypoint>>,
    history: MutableState<List<List<Waypoint>>>,
    hpos: MutableIntState,
    dirty: MutableState<Boolean>,
    hint: MutableState<String?>,
    fuelWarning: MutableState<String?>,
    askRange: MutableState<Boolean>,
) {
    // A route needs at least two geometry points; otherwise only a hint is set and nothing is
    // launched.
    val geometry = route.value?.geometry?.takeIf { it.size > 1 } ?: run { hint.value = "Előbb tervezz útvonalat"; return }
    // Without a stored fuel range the range dialog opens and the function returns without a
    // request.
    val range = repo.user.value?.fuelRange ?: run { askRange.value = true; return }
    launch {
        // The busy flag disables the fuel button until this coroutine ends, on success or failure.
        fuelBusy.value = true
        runCatching { repo.api.fuelStops(geometry, range) }.onSuccess { r ->
            fun along(lat: Double, lng: Double, from: Int = 0) = (from..geometry.lastIndex).minBy { hypot(geometry[it][0] - lat, geometry[it][1] - lng) }
            var list = waypoints.value
            // Each waypoint's place on the line is searched from the previous one's onwards, so a loop's end lies at its end.
            var from = 0
            // Each mark starts its search at the previous mark, so the marks never decrease; a
            // loop's last waypoint, which lies on the start, gets an index near the end.
            val marks = list.map { w -> along(w.lat, w.lng, from).also { from = it } }
            // Each stop goes between the two waypoints it lies between; from the last stop back, so earlier places stay.
            for (stop in r.stops.sortedByDescending { along(it.lat, it.lng) }) {
                val at = along(stop.lat, stop.lng)
                // The stop goes after the last waypoint whose mark is not beyond it: marks [0, 40,
                // 90] and a stop at 60 give index 1, so it is inserted at 2; a stop before every
                // mark gives -1, clamped to 0.
                val after = marks.indexOfLast { it <= at }.coerceIn(0, list.lastIndex)
                list = list.toMutableList().apply { add(after + 1, Waypoint(stop.lat, stop.lng, "⛽ ${stop.name}")) }
            }
            // Only a real change enters the undo history.
            if (r.stops.isNotEmpty()) change(waypoints, history, hpos, dirty, list)
            // Warns only when the longest stretch without a station exceeds the range: gaps 120
            // and 310 km with a 250 km range give 310.
            fuelWarning.value = r.gaps.maxOrNull()?.takeIf { it > range }?.let { "Egy szakaszon %.0f km nincs benzinkút".format(it) }
            hint.value = if (r.stops.isEmpty()) "Nem kell tankolni ezen az úton" else "${r.stops.size} tankolás beszúrva"
        }.onFailure { hint.value = it.message ?: "Hiba történt" }
        // Reached after either branch, since runCatching keeps the exception inside.
        fuelBusy.value = false
    }
}

/** The tour's waypoints and route as a GPX file. */
internal fun tourGpx(name: String, waypoints: List<Waypoint>, route: Route?): String = buildString {
    // The ampersand is replaced first so that the entities added next are not escaped again.
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"RiderShare\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
    waypoints.forEach { append("<wpt lat=\"${it.lat}\" lon=\"${it.lng}\"><name>${esc(it.name)}</name></wpt>\n") }
    append("<trk><name>${esc(name)}</name><trkseg>\n")
    (route?.geometry ?: waypoints.map { listOf(it.lat, it.lng) }).forEach { append("<trkpt lat=\"${it[0]}\" lon=\"${it[1]}\"/>\n") }
    append("</trkseg></trk>\n</gpx>\n")
}

/** Shares a GPX file through the apps that take one. */
internal fun shareTourGpx(context: Context, name: String, gpx: String) {
    // Every character other than a letter, digit, space, underscore or hyphen becomes an
    // underscore, so a name like "Lake/Loop!" gives "Lake_Loop_.gpx"; a blank name falls back to
    // the fixed default.
    val file = File(context.cacheDir, "gpx/${name.replace(Regex("[^\\p{L}\\p{N} _-]"), "_").ifBlank { "tura" }}.gpx")
    file.parentFile?.mkdirs()
    file.writeText(gpx)
    // getUriForFile throws IllegalArgumentException when the file is not under a path the provider
    // with this authority shares.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The read grant lets the receiving app open the content URI.
    val send = Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK allows the start from a context that is not an activity.
    context.startActivity(Intent.createChooser(send, tr("GPX megosztása")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The tour planner: waypoints on the map and in a list, the route, and saving the tour. */
@Composable
internal fun PlannerScreen(repo: RiderRepository, planner: Planner, toast: (String) -> Unit, onClose: () -> Unit, onSaved: (Tour) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tour = planner.tour
    val navMode by repo.navMode.collectAsStateWithLifecycle()
    val savedStyle by repo.routeStyle.collectAsStateWithLifecycle()
    val me by repo.myFix.collectAsStateWithLifecycle()
    // An existing tour brings its waypoints; otherwise the planner's single point, if any, starts
    // the list, or it starts empty.
    val start = tour?.waypoints ?: listOfNotNull(planner.add)
    // Remembered without keys, so these start values are read only the first time the screen is
    // composed.
    val waypoints = remember { mutableStateOf(start) }
    val history = remember { mutableStateOf(listOf(start)) }
    val hpos = remember { mutableIntStateOf(0) }
    val dirty = remember { mutableStateOf(false) }
    val route = remember { mutableStateOf(tour?.route) }
    val hint = remember { mutableStateOf<String?>(null) }
    val fuelBusy = remember { mutableStateOf(false) }
    val fuelWarning = remember { mutableStateOf<String?>(null) }
    val askRange = remember { mutableStateOf(false) }
    val manualMode = remember { mutableStateOf(false) }
    val manualInsertAt = remember { mutableStateOf<Int?>(null) }
    val editIndex = remember { mutableStateOf<Int?>(null) }
    val deleteIndex = remember { mutableStateOf<Int?>(null) }
    val routeOptions = remember { mutableStateOf<List<RouteOption>>(emptyList()) }
    var name by remember { mutableStateOf(tour?.name.orEmpty()) }
    var options by remember { mutableStateOf(tour?.options.orEmpty()) }
    var style by remember { mutableStateOf(tour?.style) }
    var loop by remember { mutableStateOf(false) }
    var fitKey by remember { mutableIntStateOf(0) }
    val mode = tour?.mode ?: navMode
    // The tour's own style wins over the saved one, and no style is sent at all for a mode where
    // styles do not apply.
    val routeStyle = (style ?: savedStyle).takeIf { styleApplies(mode) }
    LaunchedEffect(Unit) { RouteOptionsLoader(repo, routeOptions)() }
    // The route follows every change of the points, the vehicle's options and the style.
    LaunchedEffect(waypoints.value, options, routeStyle) {
        // With fewer than two points there is nothing to route, so an old route is cleared.
        if (waypoints.value.size < 2) { route.value = null; return@LaunchedEffect }
        runCatching { repo.api.previewRoute(waypoints.value, mode, options, routeStyle) }
            .onSuccess { route.value = it; hint.value = it.warning }.onFailure { hint.value = it.message }
    }
    fun add(lat: Double, lng: Double) {
        val list = waypoints.value
        // Points go to the manual insert position if one is set, otherwise to the end.
        val at = manualInsertAt.value ?: list.size
        // The default name numbers by list size, and a point added in manual mode is marked
        // straight.
        val point = Waypoint(lat, lng, "${list.size + 1}. pont", straight = manualMode.value)
        change(waypoints, history, hpos, dirty, list.toMutableList().apply { add(at, point) })
        // Moving the insert position on keeps consecutive taps in tapping order.
        manualInsertAt.value?.let { manualInsertAt.value = it + 1 }
    }
    // The straight flag is written only when true, and the style only when one applies.
    fun save(asCopy: Boolean) = scope.launch {
        val body = buildJsonObject {
            put("name", name.trim())
            put("mode", mode)
            routeStyle?.let { put("style", it) }
            putJsonObject("options") { options.forEach { (k, v) -> put(k, v) } }
            putJsonArray("waypoints") {
                waypoints.value.forEach { w -> add(buildJsonObject { put("lat", w.lat); put("lng", w.lng); put("name", w.name); if (w.straight) put("straight", true) }) }
            }
        }
        // The server either returns the saved tour, which closes the planner through onSaved, or
        // the name of the one who decides about a proposed change, after which the planner closes.
        runCatching { repo.saveTour(tour?.id, asCopy, body) }.onSuccess { out ->
            out.tour?.let { toast("Túra mentve"); onSaved(it) }
            out.proposedTo?.let { toast("✉ Módosítási javaslat elküldve – $it dönt róla."); onClose() }
        }.onFailure { hint.value = it.message ?: "Hiba történt" }
    }
    // A tour built only for drawing the map; a new tour gets 0 for its ids.
    val preview = Tour(tour?.id ?: 0, tour?.groupId ?: 0, tour?.createdBy ?: 0, name, mode = mode, waypoints = waypoints.value,
        route = route.value, createdAt = tour?.createdAt.orEmpty())
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClose) { Text("←") }
                OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text(tr("Túra neve")) }, singleLine = true)
                Button({ save(false) }, enabled = name.isNotBlank() && waypoints.value.isNotEmpty()) { Text(tr("Mentés")) }
            }
            RiderMap(
                riders = emptyList(), tour = preview, fitKey = fitKey, modifier = Modifier.fillMaxWidth().weight(1f), me = me,
                onTap = { lat, lng -> add(lat, lng) },
                onWaypointMoved = { i, lat, lng ->
                    change(waypoints, history, hpos, dirty, waypoints.value.toMutableList().apply { this[i] = this[i].copy(lat = lat, lng = lng) })
                },
            )
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Undo and redo only move the position in the history and never remove snapshots,
                // so each can be repeated until its button is disabled at an end.
                TextButton({ hpos.intValue--; waypoints.value = history.value[hpos.intValue]; dirty.value = true }, enabled = hpos.intValue > 0) { Text(tr("↶ Vissza")) }
                TextButton({ hpos.intValue++; waypoints.value = history.value[hpos.intValue]; dirty.value = true }, enabled = hpos.intValue < history.value.lastIndex) { Text(tr("↷ Előre")) }
                if (manualMode.value) TextButton(StopManualClick(manualMode, manualInsertAt)) { Text(tr("✋ Kézi szakasz vége")) }
                else TextButton({ manualMode.value = true }) { Text(tr("✏️ Kézi szakasz")) }
                // Reversing is an ordinary edit, so undo can take it back.
                TextButton({ change(waypoints, history, hpos, dirty, waypoints.value.reversed()) }, enabled = waypoints.value.size > 1) { Text(tr("⇄ Megfordítás")) }
                TextButton({ scope.insertFuelStops(route, fuelBusy, repo, waypoints, history, hpos, dirty, hint, fuelWarning, askRange) }, enabled = !fuelBusy.value) { Text(tr("⛽ Tankolások beszúrása")) }
                TextButton({ loop = true }) { Text(tr("🔁 Körtúra")) }
                TextButton({ scope.launch { GpxShareTask(context, name, tourGpx(name, waypoints.value, route.value), hint)() } }, enabled = waypoints.value.isNotEmpty()) { Text(tr("📤 GPX")) }
                // Saving as a copy is offered only for a tour that already exists.
                if (tour != null) TextButton({ save(true) }, enabled = name.isNotBlank()) { Text(tr("Mentés másolatként")) }
            }
            if (styleApplies(mode) || routeOptions.value.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing a style also stores it through setRouteStyle, so it becomes the saved
                // style for later tours.
                if (styleApplies(mode)) ROUTE_STYLES.forEach { s ->
                    FilterChip(routeStyle == s.id, { style = s.id; scope.launch { setRouteStyle(repo, s.id) } }, label = { Text(tr("${s.icon} ${s.label}")) })
                }
                routeOptions.value.forEach { o ->
                    FilterChip(options[o.id] == true, { options = options + (o.id to options[o.id].let { it != true }) }, label = { Text(tr(o.label)) })
                }
            }
            // Distance arrives in metres: 123456 shows as "📏 123.5 km".
            listOfNotNull(hint.value, fuelWarning.value, route.value?.distance?.let { "📏 %.1f km".format(it / 1000) }).forEach {
                Text(tr(it), Modifier.padding(horizontal = 8.dp))
            }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
                itemsIndexed(waypoints.value) { i, w ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${i + 1}. ${w.name}" + if (w.straight) " ✏️" else "", Modifier.weight(1f))
                        TextButton(MoveWaypointUp(i, waypoints, history, hpos, dirty), enabled = i > 0) { Text("↑") }
                        TextButton(MoveWaypointDown(i, waypoints, history, hpos, dirty), enabled = i < waypoints.value.lastIndex) { Text("↓") }
                        TextButton(SetEditIndex(i, editIndex)) { Text("✏") }
                        TextButton(SetDeleteIndex(i, deleteIndex)) { Text("🗑") }
                    }
                }
            }
        }
    }
    editIndex.value?.let { i ->
        var text by remember(i) { mutableStateOf(waypoints.value[i].name) }
        AlertDialog(
            onDismissRequest = { editIndex.value = null },
            title = { Text(tr("Útpont neve")) },
            text = { OutlinedTextField(text, { text = it }, singleLine = true) },
            confirmButton = { TextButton({
                change(waypoints, history, hpos, dirty, waypoints.value.toMutableList().apply { this[i] = this[i].copy(name = text.trim()) })
                editIndex.value = null
            }) { Text(tr("Mentés")) } },
            dismissButton = { TextButton({ editIndex.value = null }) { Text(tr("Mégse")) } },
        )
    }
    deleteIndex.value?.let { i ->
        ConfirmDeleteDialog(tr("Törlöd ezt az útpontot: ${waypoints.value[i].name}?"), { deleteIndex.value = null }) {
            // Deletion by index keeps the other points in order.
            change(waypoints, history, hpos, dirty, waypoints.value.filterIndexed { j, _ -> j != i })
            deleteIndex.value = null
        }
    }
    if (askRange.value) {
        // Only digits can be typed, so the field holds a non-negative number or is empty.
        var km by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askRange.value = false },
            title = { Text(tr("⛽ Hatótáv")) },
            text = { OutlinedTextField(km, { km = it.filter(Char::isDigit) }, label = { Text(tr("km (20–2000)")) }, singleLine = true) },
            confirmButton = { TextButton({
                askRange.value = false
                // The range is clamped: "5000" becomes 2000 and "5" becomes 20; a digit string too
                // long for an Int gives null.
                scope.launch { FuelRangeUpdate(repo, km.toIntOrNull()?.coerceIn(20, 2000), scope, route, fuelBusy, waypoints, history, hpos, dirty, hint, fuelWarning, askRange)() }
            }, enabled = km.isNotEmpty()) { Text(tr("Mentés")) } },
            dismissButton = { TextButton({ askRange.value = false }) { Text(tr("Mégse")) } },
        )
    }
    if (loop) {
        // The loop starts at the first waypoint, or at the rider's position when the list is
        // empty; with neither, the dialog shows a placeholder and confirming only closes it.
        val from = waypoints.value.firstOrNull() ?: me?.let { Waypoint(it.lat, it.lng, "Saját hely") }
        LoopDialog(null, from?.name ?: tr("Nincs kiindulópont"), { p ->
            loop = false
            if (from != null) scope.launch {
                runCatching { repo.api.loopRoute(from, p.km, mode, options, routeStyle, p.direction, p.variant) }.onSuccess {
                    // A result with no waypoints leaves just the starting point, and the edit goes
                    // into the undo history.
                    change(waypoints, history, hpos, dirty, it.waypoints.ifEmpty { listOf(from) })
                    route.value = it.route
                    // Raising the key makes the map fit itself to the new loop.
                    fitKey++
                }.onFailure { hint.value = it.message }
            }
        }, { loop = false })
    }
}
