package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import hu.dorretro.ridershare.data.FuelStation
import hu.dorretro.ridershare.location.LocationShareService
import hu.dorretro.ridershare.navigator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import hu.dorretro.ridershare.data.EditRequestDetail
import hu.dorretro.ridershare.data.Ride
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab as TabItem
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.baseMapOf
import org.osmdroid.util.BoundingBox
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A short message at the bottom of the home screen. */
fun toast(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    scope.launch { snackbar.showSnackbar(tr(text)) }
}

/** The signed-in app: the group's map, tours, places and team under one top bar and ⋮ menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(repo: RiderRepository) {
    val context = LocalContext.current
    val navigator = context.navigator
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val group by repo.selectedGroup.collectAsStateWithLifecycle()
    val groups by repo.groups.collectAsStateWithLifecycle()
    val members by repo.members.collectAsStateWithLifecycle()
    val tours by repo.tours.collectAsStateWithLifecycle()
    val pois by repo.pois.collectAsStateWithLifecycle()
    val locations by repo.locations.collectAsStateWithLifecycle()
    val meshRiders by repo.meshRiders.collectAsStateWithLifecycle()
    val me by repo.myFix.collectAsStateWithLifecycle()
    val sarMe by repo.sarMe.collectAsStateWithLifecycle()
    val navMode = repo.navMode.collectAsStateWithLifecycle()
    val messages by repo.messages.collectAsStateWithLifecycle()
    val user by repo.user.collectAsStateWithLifecycle()
    val night = repo.night.collectAsStateWithLifecycle()
    val satellite by repo.satellite.collectAsStateWithLifecycle()
    val topo by repo.topo.collectAsStateWithLifecycle()
    val trails by repo.trails.collectAsStateWithLifecycle()
    val offlineOnly by repo.offlineOnly.collectAsStateWithLifecycle()
    val radar = repo.radar.collectAsStateWithLifecycle()
    val protectedAreas = repo.protectedAreas.collectAsStateWithLifecycle()
    val showFuel = repo.showFuel.collectAsStateWithLifecycle()
    val landscapeView = repo.landscapeView.collectAsStateWithLifecycle()
    val tab = remember { mutableStateOf(Tab.MAP) }
    var menu by remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<Dialog?>(null) }
    val follow = remember { mutableStateOf(false) }
    val selectedTourId = remember { mutableStateOf<Long?>(null) }
    val fitKey = remember { mutableIntStateOf(0) }
    val planner = remember { mutableStateOf<Planner?>(null) }
    val compare = remember { mutableStateOf<EditRequestDetail?>(null) }
    val shownRide = remember { mutableStateOf<Ride?>(null) }
    var radarToggle by remember { mutableStateOf<RadarToggle?>(null) }
    var visibleArea by remember { mutableStateOf<BoundingBox?>(null) }
    var pending by remember { mutableStateOf<Pending?>(null) }
    val tour = tours.firstOrNull { it.id == selectedTourId.value }
    val riders = mergeMeshRiders(locations, meshRiders)
    val avatars by produceState(emptyMap<String, Bitmap>(), locations) {
        value = locations.mapNotNull { r -> r.avatarUrl?.let { url -> repo.avatars.get(url)?.let { url to it } } }.toMap()
    }
    // Stations in the visible area while the fuel layer is on.
    val fuel by produceState(emptyList<FuelStation>(), showFuel.value, visibleArea) {
        val box = visibleArea
        value = if (!showFuel.value || box == null) emptyList()
            else runCatching { repo.api.fuelInArea(box.latSouth, box.lonWest, box.latNorth, box.lonEast) }.getOrDefault(value)
    }
    // A navigation waits for the location permission; it runs once granted.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val p = pending.also { pending = null }
        if (granted && p != null) runPending(context, scope, navigator, snackbar, p)
        else if (p != null) toast(scope, snackbar, "Engedélyezd a helyhozzáférést")
    }
    val importGpx = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            runCatching { homeScreenImportGpx(repo, context, uri, navMode, selectedTourId, tab, fitKey, scope, snackbar) }
                .onFailure { toast(scope, snackbar, it.message ?: "Hiba történt") }
        }
    }
    fun start(p: Pending) {
        if (LocationShareService.hasLocationPermission(context)) runPending(context, scope, navigator, snackbar, p)
        else { pending = p; askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    }
    DisposableEffect(Unit) { HomeScreenDisposableEffect() }
    LaunchedEffect(Unit) { repo.notices.collect { toast(scope, snackbar, it) } }
    LaunchedEffect(Unit) { repo.incoming.collect(MessageSnackbarCollector(snackbar)) }
    LaunchedEffect(repo) { repeatRefreshLoop(repo, this) }
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(group?.name ?: tr("Válassz csapatot")) },
                    actions = {
                        IconButton({ scope.launch { toggleNightMode(repo, night) } }) { NightIconContent(night)() }
                        Box {
                            IconButton({ menu = true }) { Text("⋮") }
                            DropdownMenu(menu, { menu = false }) {
                                val items = groups.map { g -> g.name to { scope.launch { repo.selectGroup(g.id) }; Unit } } + listOf(
                                    "🗺 Offline térképek" to { dialog.value = Dialog.Offline },
                                    "🩺 Térkép-hibakeresés" to { dialog.value = Dialog.Diagnostics },
                                    "Kijelentkezés" to { scope.launch { logoutCall(repo) }; Unit },
                                )
                                items.forEach { (label, act) -> DropdownMenuItem({ Text(tr(label)) }, { menu = false; act() }) }
                            }
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                TabRow(tab.value.ordinal) {
                    Tab.entries.forEach { t ->
                        TabItem(tab.value == t, { tab.value = t }, text = { Text(tr(when (t) { Tab.MAP -> "Térkép"; Tab.TOURS -> "Túrák"; Tab.POIS -> "Helyek"; Tab.TEAM -> "Csapat" })) })
                    }
                }
                if (tab.value == Tab.MAP) {
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        RiderMap(
                            riders = riders,
                            tour = tour,
                            fitKey = fitKey.intValue,
                            modifier = Modifier.fillMaxSize(),
                            pois = pois,
                            avatars = avatars,
                            satellite = satellite,
                            topo = topo,
                            trails = trails,
                            onLongPress = { lat, lng -> dialog.value = Dialog.MapPoint(lat, lng) },
                            onPoiClick = { dialog.value = Dialog.RenamePoi(it) },
                            me = me,
                            follow = follow.value,
                            drones = rememberDroneMarks(sarMe?.sar == true),
                            offlineOnly = offlineOnly,
                            night = night.value,
                            onBoundsChanged = { visibleArea = it },
                            fuel = fuel,
                            onFuelClick = { dialog.value = Dialog.Fuel(it) },
                            startAtMe = true,
                            onRiderClick = { dialog.value = Dialog.Rider(it) },
                            onUserZoomOut = { follow.value = false },
                            radar = radar.value,
                            protectedAreas = protectedAreas.value,
                            radarToggle = radarToggle,
                            allTours = tours,
                            onTourClick = { selectedTourId.value = it.id; fitKey.intValue++ },
                            compare = compare.value?.let { c -> (c.original?.route?.geometry.orEmpty()) to (c.proposal.route?.geometry ?: c.proposal.waypoints.map { listOf(it.lat, it.lng) }) },
                        )
                        Column(Modifier.align(Alignment.TopStart).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            MapLayersButton(
                                radar = radar.value,
                                onRadar = { scope.launch { toggleRadar(repo, radar) }; radarToggle = RadarToggle(!radar.value) },
                                protectedAreas = protectedAreas.value,
                                onProtectedAreas = { scope.launch { toggleProtectedAreas(repo, protectedAreas, scope, snackbar) } },
                                baseMap = baseMapOf(satellite, topo, trails),
                                onBaseMap = { scope.launch { updateBaseMap(repo, it) } },
                                extraLayers = listOf(Triple("⛽ Benzinkutak", showFuel.value) { scope.launch { toggleFuelDisplay(repo, showFuel, scope, snackbar) } }),
                            )
                            SmallFloatingActionButton({ fitKey.intValue++ }) { Text("👥") }
                            SmallFloatingActionButton({ follow.value = !follow.value }) { FollowIconContent(follow)() }
                            SmallFloatingActionButton({ scope.launch { saveHereLocation(context, scope, snackbar, dialog) } }) { Text("📍") }
                            SmallFloatingActionButton({ scope.launch { toggleLandscapeView(repo, landscapeView) } }) { Text(if (landscapeView.value) "▯" else "▭") }
                        }
                    }
                    compare.value?.let { c ->
                        // A proposed change of a tour, drawn over the original: the tour's maker decides.
                        val msg = messages.firstOrNull { it.editRequest?.id == c.id }
                        Card(Modifier.fillMaxWidth().padding(8.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Text(tr("✏️ Módosítási javaslat: ${c.tourName}"))
                                if (c.changes.isNotEmpty()) Text(c.changes.joinToString(", "))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    if (msg != null && c.status == "pending" && c.original?.createdBy == user?.id) {
                                        fun decide(accept: Boolean) = scope.launch {
                                            runCatching { handleTourEditDecision(repo, msg, accept, compare, scope, snackbar) }
                                                .onFailure { toast(scope, snackbar, it.message ?: "Hiba történt") }
                                        }
                                        Button({ decide(true) }) { Text(tr("✅ Elfogadom")) }
                                        OutlinedButton({ decide(false) }) { Text(tr("Nem")) }
                                    }
                                    TextButton({ compare.value = null }) { Text(tr("Bezárás")) }
                                }
                            }
                        }
                    }
                } else if (tab.value == Tab.TOURS) {
                    ToursPane(
                        repo, tours, selectedTourId,
                        onPlan = { planner.value = Planner(it) },
                        onImport = { importGpx.launch("*/*") },
                        onShowOnMap = { selectedTourId.value = it.id; tab.value = Tab.MAP; fitKey.intValue++ },
                        onNavigate = { t ->
                            val warning = t3bWarning(t.mode, navMode.value)
                            dialog.value = if (warning != null) Dialog.T3bConfirm(t.waypoints, t.name, t.mode, t.id, warning) else Dialog.RouteStyle(t.waypoints, t.name, t.mode)
                        },
                        onProfile = { dialog.value = Dialog.Profile(it) },
                        scope = scope, snackbar = snackbar,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                } else {
                    fun act(block: suspend () -> Unit): () -> Unit = { scope.launch { runCatching { block() }.onFailure { toast(scope, snackbar, it.message ?: "Hiba történt") } }; Unit }
                    val rows: List<Pair<String, List<Pair<String, () -> Unit>>>> = when (tab.value) {
                        Tab.POIS -> pois.map { "📌 ${it.name}" to emptyList() }
                        else -> members.map { "👤 ${it.name}" to emptyList<Pair<String, () -> Unit>>() } + messages.map { m ->
                            "💬 ${m.fromName}: ${m.text}" to listOfNotNull(
                                m.editRequest?.let { r -> "🗺 Megnézem" to act { openEditRequest(repo, r.id, compare, selectedTourId, shownRide, tab, fitKey) } },
                                m.deleteRequest?.takeIf { it.status == "pending" }?.let { "🗑 Igen, törlöm" to act { handleTourDeleteDecision(repo, m, true, selectedTourId, scope, snackbar) } },
                                m.deleteRequest?.takeIf { it.status == "pending" }?.let { "Nem" to act { handleTourDeleteDecision(repo, m, false, selectedTourId, scope, snackbar) } },
                            )
                        }
                    }
                    LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(rows) { (text, actions) ->
                            Text(text)
                            if (actions.isNotEmpty()) Row { actions.forEach { (label, go) -> TextButton(go) { Text(tr(label)) } } }
                        }
                    }
                }
                OfflineBanner(repo)
            }
        }
        planner.value?.let { p ->
            PlannerScreen(repo, p, { toast(scope, snackbar, it) }, { planner.value = null }) { saved ->
                planner.value = null
                selectedTourId.value = saved.id
                tab.value = Tab.TOURS
                fitKey.intValue++
            }
        }
    }
    val close = { dialog.value = null }
    val open = { d: Dialog -> dialog.value = d }
    // The dialogs of the map; the tabs' and the menu's own join as they come.
    when (val d = dialog.value) {
        Dialog.Offline -> OfflineDialog(offlineOnly, { on -> scope.launch { repo.setOfflineOnly(on) } }, visibleArea, tour, close)
        Dialog.Diagnostics -> MapDiagnosticsDialog(satellite, offlineOnly, close)
        is Dialog.MapPoint -> MapPointDialog(d, navMode.value, open, close)
        is Dialog.Rider -> RiderDialog(d.rider, members.firstOrNull { it.id == d.rider.userId }, navMode.value, open, close)
        is Dialog.Fuel -> FuelDialog(d.station, navMode.value, open, close)
        // Navigating a tour's own points navigates that tour.
        is Dialog.RouteStyle -> RouteStyleDialog(d, { p -> close(); start(p.copy(tourId = tours.firstOrNull { it.waypoints == d.targets }?.id)) }, close)
        is Dialog.T3bConfirm -> AlertDialog(
            onDismissRequest = close,
            text = { Text(tr(d.warning)) },
            confirmButton = { TextButton({ open(Dialog.RouteStyle(d.targets, d.title, d.mode)) }) { Text(tr("Mégis navigálok")) } },
            dismissButton = { TextButton(close) { Text(tr("Mégse")) } },
        )
        else -> {}
    }
}
