/*
 * Builds the signed-in main screen. It collects the repository's flows, loads map layers for the
 * visible area and switches among four tabs under a top bar with a group menu. Screen-local state
 * lives in remember holders: the tab, the open dialog, the selected tour, the fit counter, the
 * drawn road block and the photo being edited. That state is handed to helpers that change it. One
 * dialog value picks what the trailing when draws, so opening a dialog replaces the one before.
 * Every navigation passes through start, which parks it in pending while the location permission
 * is asked. toast and attempt turn results and failures into snackbar messages.
 */
package hu.dorretro.ridershare.ui

import android.content.Intent
import android.graphics.Bitmap
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import hu.dorretro.ridershare.data.FuelStation
import hu.dorretro.ridershare.data.JumpSpot
import hu.dorretro.ridershare.location.LocationShareService
import hu.dorretro.ridershare.dash.DashActivity
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.updater
import hu.dorretro.ridershare.walkie
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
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
import hu.dorretro.ridershare.data.Photo
import hu.dorretro.ridershare.data.Ride
import hu.dorretro.ridershare.data.RoadBlock
import hu.dorretro.ridershare.data.RoadGate
import hu.dorretro.ridershare.data.Waypoint
import androidx.core.content.FileProvider
import java.io.File
import kotlin.jvm.internal.Ref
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A short message at the bottom of the home screen. */
fun toast(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    // The text passes through tr before it is shown. showSnackbar suspends until the message goes
    // away, so it runs in a coroutine of its own and the caller does not wait.
    scope.launch { snackbar.showSnackbar(tr(text)) }
}

/** Runs [block]; a failure comes back as a short message. */
fun attempt(scope: CoroutineScope, snackbar: SnackbarHostState, block: suspend () -> Unit): Job =
    scope.launch { runCatching { block() }.onFailure { toast(scope, snackbar, it.message ?: "Hiba történt") } }

/** The signed-in app: the group's map, tours, places and team under one top bar and ⋮ menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(repo: RiderRepository) {
    val context = LocalContext.current
    val navigator = context.navigator
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // groupState, toursState and userState are kept as State objects too, because the tutorial
    // handlers are given these objects and read the value when they run.
    val groupState = repo.selectedGroup.collectAsStateWithLifecycle()
    val group by groupState
    val groups by repo.groups.collectAsStateWithLifecycle()
    val members by repo.members.collectAsStateWithLifecycle()
    val toursState = repo.tours.collectAsStateWithLifecycle()
    val tours by toursState
    val guideDone by repo.guideDone.collectAsStateWithLifecycle()
    val pois by repo.pois.collectAsStateWithLifecycle()
    val locations by repo.locations.collectAsStateWithLifecycle()
    val meshRiders by repo.meshRiders.collectAsStateWithLifecycle()
    val me by repo.myFix.collectAsStateWithLifecycle()
    val sarMe by repo.sarMe.collectAsStateWithLifecycle()
    // navMode, night, radar and the other flows kept as State are read through .value inside
    // handlers and helpers, so a click sees the value current at that moment.
    val navMode = repo.navMode.collectAsStateWithLifecycle()
    val messages by repo.messages.collectAsStateWithLifecycle()
    val userState = repo.user.collectAsStateWithLifecycle()
    val user by userState
    val night = repo.night.collectAsStateWithLifecycle()
    val satellite by repo.satellite.collectAsStateWithLifecycle()
    val topo by repo.topo.collectAsStateWithLifecycle()
    val trails by repo.trails.collectAsStateWithLifecycle()
    val offlineOnly by repo.offlineOnly.collectAsStateWithLifecycle()
    val radar = repo.radar.collectAsStateWithLifecycle()
    val protectedAreas = repo.protectedAreas.collectAsStateWithLifecycle()
    val showFuel = repo.showFuel.collectAsStateWithLifecycle()
    val landscapeView = repo.landscapeView.collectAsStateWithLifecycle()
    // Screen-local state is lost when HomeScreen leaves the composition.
    val tab = remember { mutableStateOf(Tab.MAP) }
    var menu by remember { mutableStateOf(false) }
    val groupsRetrying = remember { mutableStateOf(false) }
    // Only one dialog at a time: setting another value replaces the open dialog, and null closes
    // it.
    val dialog = remember { mutableStateOf<Dialog?>(null) }
    val follow = remember { mutableStateOf(false) }
    val selectedTourId = remember { mutableStateOf<Long?>(null) }
    // A counter passed to RiderMap and increased whenever the view should fit again, so repeating
    // the same choice still changes the value.
    val fitKey = remember { mutableIntStateOf(0) }
    val planner = remember { mutableStateOf<Planner?>(null) }
    val compare = remember { mutableStateOf<EditRequestDetail?>(null) }
    val shownRide = remember { mutableStateOf<Ride?>(null) }
    var radarToggle by remember { mutableStateOf<RadarToggle?>(null) }
    var visibleArea by remember { mutableStateOf<BoundingBox?>(null) }
    // A navigation held while the location permission request is open.
    var pending by remember { mutableStateOf<Pending?>(null) }
    // Increased after changes to road blocks, photos and places, so that the area queries below
    // run again.
    val blocksTick = remember { mutableIntStateOf(0) }
    // null means no block is being drawn, and an empty list means drawing has started with no
    // points yet.
    val blockDraft = remember { mutableStateOf<List<List<Double>>?>(null) }
    // The routed line of the road block being drawn, asked again as its points change.
    val blockPreview by produceState<List<List<Double>>?>(null, blockDraft.value) {
        // A preview needs at least two points; a failed request shows no line.
        value = blockDraft.value?.takeIf { it.size > 1 }?.let { d -> runCatching { repo.api.previewRoadBlock(d).points }.getOrNull() }
    }
    val editing = remember { mutableStateOf<PhotoEdit?>(null) }
    var focus by remember { mutableStateOf<MapFocus?>(null) }
    val zones by repo.privacyZones.collectAsStateWithLifecycle()
    val sharedPlace by repo.sharedPlace.collectAsStateWithLifecycle()
    val sar = sarMe?.sar == true
    // The selected group when it is a rescue operation that I am in.
    val sarOp = sarMe?.operations?.firstOrNull { it.operationId == group?.id && it.status == "active" }
    // Set by collectSarShareRequests and answered by the alert at the end of the screen.
    val sarShareAsk = remember { mutableStateOf(false) }
    // Invitations put off here stay hidden until the screen leaves the composition.
    var laterInvites by remember { mutableStateOf(emptySet<Long>()) }
    val mySarTasks by repo.mySarTasks.collectAsStateWithLifecycle()
    val sarTasksSeen by repo.sarTasksSeen.collectAsStateWithLifecycle()
    val sarPhoneBusy = remember { mutableStateOf(false) }
    // What lies in the visible area: road blocks, gates and photos, again after each change.
    val roadBlocks by produceState(emptyList<RoadBlock>(), visibleArea, blocksTick.intValue) {
        visibleArea?.let { b -> value = runCatching { repo.api.roadBlocks(b.latSouth, b.lonWest, b.latNorth, b.lonEast) }.getOrDefault(value) }
    }
    val gates by produceState(emptyList<RoadGate>(), visibleArea, blocksTick.intValue) {
        visibleArea?.let { b -> value = runCatching { repo.api.roadGates(b.latSouth, b.lonWest, b.latNorth, b.lonEast) }.getOrDefault(value) }
    }
    val photos by produceState(emptyList<Photo>(), visibleArea, blocksTick.intValue) {
        visibleArea?.let { b -> value = runCatching { repo.api.photos(b.latSouth, b.lonWest, b.latNorth, b.lonEast) }.getOrDefault(value) }
    }
    // Jump spots reload only when the area changes, not on blocksTick.
    val jumpSpots by produceState(emptyList<JumpSpot>(), visibleArea) {
        visibleArea?.let { b -> value = runCatching { repo.api.jumpSpots(b.latSouth, b.lonWest, b.latNorth, b.lonEast) }.getOrDefault(value) }
    }
    // The camera writes into one fixed cache file, which each capture overwrites.
    val photoFile = remember { File(context.cacheDir, "photos/capture.jpg") }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) scope.launch {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
            // The current fix at the moment the photo is handled goes with it, or null when no fix
            // is known.
            prepareCapturedPhoto({ toast(scope, snackbar, it) }, sar, context, uri, me?.let { it.lat to it.lng }, selectedTourId.value, editing)
        }
    }
    val tour = tours.firstOrNull { it.id == selectedTourId.value }
    val riders = mergeMeshRiders(locations, meshRiders)
    // Avatars reload whenever the locations change; riders with no URL, or whose image comes back
    // null, are left out of the map.
    val avatars by produceState(emptyMap<String, Bitmap>(), locations) {
        value = locations.mapNotNull { r -> r.avatarUrl?.let { url -> repo.avatars.get(url)?.let { url to it } } }.toMap()
    }
    // Stations in the visible area while the fuel layer is on.
    val fuel by produceState(emptyList<FuelStation>(), showFuel.value, visibleArea) {
        // Copied into a local so that the null check holds for the query.
        val box = visibleArea
        // With the layer off the list is cleared at once, without a request.
        value = if (!showFuel.value || box == null) emptyList()
            else runCatching { repo.api.fuelInArea(box.latSouth, box.lonWest, box.latNorth, box.lonEast) }.getOrDefault(value)
    }
    // A navigation waits for the location permission; it runs once granted.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val p = pending.also { pending = null }
        // pending is read and cleared in one step, so the navigation runs at most once. A denial
        // with a parked navigation shows a message; a result with nothing parked does nothing.
        if (granted && p != null) runPending(context, scope, navigator, snackbar, p)
        else if (p != null) toast(scope, snackbar, "Engedélyezd a helyhozzáférést")
    }
    // A cancelled picker gives null and nothing happens; import failures become a snackbar through
    // attempt.
    val importGpx = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) attempt(scope, snackbar) { homeScreenImportGpx(repo, context, uri, navMode, selectedTourId, tab, fitKey, scope, snackbar) }
    }
    // Every navigation enters here: with the permission it runs now, otherwise it waits in pending
    // for askLocation's answer.
    fun start(p: Pending) {
        if (LocationShareService.hasLocationPermission(context)) runPending(context, scope, navigator, snackbar, p)
        else { pending = p; askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    }
    DisposableEffect(Unit) { HomeScreenDisposableEffect() }
    // Unit-keyed effects start once and collect for as long as HomeScreen is composed.
    LaunchedEffect(Unit) { repo.notices.collect { toast(scope, snackbar, it) } }
    LaunchedEffect(Unit) { repo.incoming.collect(MessageSnackbarCollector(snackbar)) }
    // What the walkie's server pushes tell: a cut talk, a team assignment, a rerouted tour.
    LaunchedEffect(Unit) { context.walkie.errors.collect(TextSnackbarCollector(snackbar)) }
    // The loop ends on a failed refresh (a lost session, no network); the screen stays.
    LaunchedEffect(repo) { runCatching { repeatRefreshLoop(repo, this) } }
    LaunchedEffect(Unit) { runCatching { repo.refreshPrivacyZones() } }
    LaunchedEffect(repo) { runCatching { refreshSarMeLoop(repo, this) } }
    // Keyed on the operation id: a different operation cancels these loops and starts them for the
    // new one, and null leaves none running.
    LaunchedEffect(sarOp?.operationId) {
        // The first loop runs in a child coroutine, so the two refresh side by side.
        if (sarOp != null) { launch { runCatching { refreshSarLoop(this, repo) } }; runCatching { refreshMySarLoop(this, repo) } }
    }
    LaunchedEffect(Unit) { collectSarShareRequests(repo, context, scope, navigator, snackbar, sarShareAsk) }
    // Opens the zone question only when the user's flag asks for it.
    LaunchedEffect(user?.askPrivacyZones) { if (user?.askPrivacyZones == true) dialog.value = Dialog.ZoneAsk }
    // The shared place is cleared right after it is shown, so its dialog opens once.
    LaunchedEffect(sharedPlace) { sharedPlace?.let { dialog.value = Dialog.SharedPlaceInfo(it); repo.clearSharedPlace() } }
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(group?.name ?: tr("Válassz csapatot"), Modifier.tutorialTarget(Tutorial.GROUP)) },
                    actions = {
                        IconButton({ dialog.value = Dialog.Search }, Modifier.tutorialTarget(Tutorial.SEARCH)) { Text("🔍") }
                        IconButton({ scope.launch { toggleNightMode(repo, night) } }) { NightIconContent(night)() }
                        Box {
                            // The menu lists the groups as the server has them now (a join request approved since start).
                            IconButton({ menu = true; scope.launch { reloadGroups(repo, groupsRetrying) } }, Modifier.tutorialTarget(Tutorial.MENU)) { Text("⋮") }
                            DropdownMenu(menu, { menu = false }) {
                                // Groups come first, then the fixed actions. The trailing Unit
                                // makes every lambda return Unit, so they all fit the same pair
                                // type. Most actions only set dialog, which the when below draws.
                                val items = groups.map { g -> g.name to { attempt(scope, snackbar) { repo.selectGroup(g.id) }; Unit } } + listOf(
                                    "👤 Profilom" to { user?.let { dialog.value = Dialog.Profile(it.id) }; Unit },
                                    "Új csapat" to { dialog.value = Dialog.CreateGroup },
                                    "Csatlakozás kóddal" to { dialog.value = Dialog.JoinGroup },
                                    "Csapatok" to { dialog.value = Dialog.Directory },
                                    "Kilépés a csapatból" to { dialog.value = Dialog.LeaveGroup },
                                    "🏆 Ranglista" to { dialog.value = Dialog.Leaderboard },
                                    "💡 Ötletláda" to { dialog.value = Dialog.Ideas },
                                    "🗺 Offline térképek" to { dialog.value = Dialog.Offline },
                                    "🩺 Térkép-hibakeresés" to { dialog.value = Dialog.Diagnostics },
                                    "Kijelző optimalizálás" to { dialog.value = Dialog.Display },
                                    "Android Auto ellenőrzés" to { dialog.value = Dialog.AutoCheck },
                                    "📻 LoRa rádió" to { dialog.value = Dialog.MeshRadio },
                                    "🚁 Drónok" to { dialog.value = Dialog.Drones },
                                    "🔄 Frissítés keresése" to { scope.launch { checkForUpdate(snackbar, context.updater, context) }; Unit },
                                    "❓ Súgó" to { dialog.value = Dialog.Guide },
                                ) + (if (!DashActivity.supported) emptyList() else listOf<Pair<String, () -> Unit>>(
                                    "🏍 Motor kijelző (Béta)" to { context.startActivity(Intent(context, DashActivity::class.java)) },
                                )) + listOf(
                                    "Kijelentkezés" to { scope.launch { runCatching { logoutCall(repo) } }; Unit },
                                )
                                // Each item closes the menu before its action runs.
                                items.forEach { (label, act) -> DropdownMenuItem({ Text(tr(label)) }, { menu = false; act() }) }
                                // Last, so that no item moves under a finger while the groups load.
                                if (groupsRetrying.value) DropdownMenuItem({ Text("…") }, {}, enabled = false)
                            }
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // The tabs are laid out in Tab.entries order, so the ordinal is the selected
                // index.
                TabRow(tab.value.ordinal, Modifier.tutorialTarget(Tutorial.TABS)) {
                    Tab.entries.forEach { t ->
                        TabItem(tab.value == t, { tab.value = t }, text = { Text(tr(when (t) { Tab.MAP -> "Térkép"; Tab.TOURS -> "Túrák"; Tab.POIS -> "Helyek"; Tab.TEAM -> "Csapat" })) })
                    }
                }
                // The rescue bar shows only for an active operation of the selected group; its
                // roam action goes through start like any navigation.
                sarOp?.let { SarBar(repo, it, open = { d -> dialog.value = d }) { start(Pending.Roam) } }
                // One rejoin button for every operation the user has left.
                sarMe?.operations.orEmpty().filter { it.status == "left" }.forEach { op ->
                    TextButton({ attempt(scope, snackbar) { rejoinSarOp(repo, dialog, selectedTourId, scope, snackbar, op) } }) { Text(tr("↩ Visszalépés a mentésbe: ${op.name}")) }
                }
                group?.takeIf { user?.sar == true || repo.radioForAll }?.let { g -> PttControls(g.id, members, user?.id, Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) }
                if (tab.value == Tab.MAP) {
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // onTap is set only while a block is being drawn, and each tap then
                        // appends a point. compare pairs the original geometry with the proposal's
                        // route, or with its waypoints when the proposal has no route.
                        RiderMap(
                            riders = riders,
                            tour = tour,
                            fitKey = fitKey.intValue,
                            modifier = Modifier.fillMaxSize().tutorialTarget(Tutorial.MAP),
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
                            zones = zones,
                            onTap = blockDraft.value?.let { { lat: Double, lng: Double -> blockDraft.value = blockDraft.value.orEmpty() + listOf(listOf(lat, lng)) } },
                            roadBlocks = roadBlocks,
                            onRoadBlockClick = { dialog.value = Dialog.BlockInfo(it) },
                            blockDraft = blockDraft.value,
                            blockPreview = blockPreview,
                            sarTasks = mySarTasks.filter { it.operationId == sarOp?.operationId },
                            onSarTaskClick = { dialog.value = Dialog.SarTaskActions(it) },
                            gates = gates,
                            onGateClick = { dialog.value = Dialog.GateInfo(it) },
                            photos = photos,
                            onPhotoClick = { dialog.value = Dialog.PhotoView(it) },
                            jumpSpots = jumpSpots,
                            onJumpSpotClick = { dialog.value = Dialog.LocalRecords(it.lat, it.lng, 100, "🦘 Ugrató", listOf("jumpHeight", "jumpLength")) },
                            focus = focus,
                            track = shownRide.value?.points?.map { listOf(it[0], it[1]) },
                            highlights = rideHighlights(shownRide.value?.stats),
                            compare = compare.value?.let { c -> (c.original?.route?.geometry.orEmpty()) to (c.proposal.route?.geometry ?: c.proposal.waypoints.map { listOf(it.lat, it.lng) }) },
                        )
                        // The map controls are stacked at the top left, over the map.
                        Column(Modifier.align(Alignment.TopStart).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The radar button sets radarToggle to the new value at once, as well
                            // as launching the repository change.
                            MapLayersButton(
                                radar = radar.value,
                                onRadar = { scope.launch { toggleRadar(repo, radar) }; radarToggle = RadarToggle(!radar.value) },
                                protectedAreas = protectedAreas.value,
                                onProtectedAreas = { scope.launch { toggleProtectedAreas(repo, protectedAreas, scope, snackbar) } },
                                baseMap = baseMapOf(satellite, topo, trails),
                                onBaseMap = { scope.launch { updateBaseMap(repo, it) } },
                                onMarkBlock = { blockDraft.value = emptyList() },
                                extraLayers = listOf(Triple("⛽ Benzinkutak", showFuel.value) { scope.launch { toggleFuelDisplay(repo, showFuel, scope, snackbar) } }),
                            )
                            // Increasing fitKey asks the map to fit again.
                            SmallFloatingActionButton({ fitKey.intValue++ }, Modifier.tutorialTarget(Tutorial.FIT)) { Text("👥") }
                            SmallFloatingActionButton({ follow.value = !follow.value }) { FollowIconContent(follow)() }
                            SmallFloatingActionButton({ scope.launch { saveHereLocation(context, scope, snackbar, dialog) } }, Modifier.tutorialTarget(Tutorial.SAVE_HERE)) { Text("📍") }
                            SmallFloatingActionButton({ scope.launch { toggleLandscapeView(repo, landscapeView) } }) { Text(if (landscapeView.value) "▯" else "▭") }
                            // The photos folder is created before the camera gets the FileProvider
                            // uri, which the manifest authority must match.
                            SmallFloatingActionButton({
                                photoFile.parentFile?.mkdirs()
                                takePhoto.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile))
                            }) { Text("📷") }
                        }
                        // Undo drops the last point, cancel ends drawing with null, and save opens
                        // BlockSave, which reads the points.
                        blockDraft.value?.let { draft ->
                            BlockDrawBar(draft.size, { blockDraft.value = draft.dropLast(1) }, { blockDraft.value = null }, { dialog.value = Dialog.BlockSave },
                                Modifier.align(Alignment.BottomCenter).padding(8.dp))
                        }
                    }
                    compare.value?.let { c ->
                        // A proposed change of a tour, drawn over the original: the tour's maker decides.
                        val msg = messages.firstOrNull { it.editRequest?.id == c.id }
                        // Shown below the map while a proposal is compared.
                        Card(Modifier.fillMaxWidth().padding(8.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Text(tr("✏️ Módosítási javaslat: ${c.tourName}"))
                                if (c.changes.isNotEmpty()) Text(c.changes.joinToString(", "))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The decision buttons show only to the tour's creator, only
                                    // while the request is pending, and only once its message is
                                    // loaded.
                                    if (msg != null && c.status == "pending" && c.original?.createdBy == user?.id) {
                                        fun decide(accept: Boolean) = attempt(scope, snackbar) { handleTourEditDecision(repo, msg, accept, compare, scope, snackbar) }
                                        Button({ decide(true) }) { Text(tr("✅ Elfogadom")) }
                                        OutlinedButton({ decide(false) }) { Text(tr("Nem")) }
                                    }
                                    TextButton({ compare.value = null }) { Text(tr("Bezárás")) }
                                }
                            }
                        }
                    }
                } else if (tab.value == Tab.TOURS) {
                    // Navigating a tour warns first when t3bWarning returns a text; otherwise it
                    // goes straight to the route style choice.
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
                } else if (tab.value == Tab.TEAM && user != null) {
                    // user is a delegated property and is not smart-cast, so !! restates the check
                    // made in the branch condition.
                    TeamPane(repo, user!!, members, messages, scope, snackbar, open = { dialog.value = it },
                        onNavigateTo = { u -> dialog.value = Dialog.RouteStyle(emptyList(), u.name, navMode.value, followUserId = u.id) },
                        onShowProposal = { m -> m.editRequest?.let { r -> scope.launch { runCatching { openEditRequest(repo, r.id, compare, selectedTourId, shownRide, tab, fitKey) } } } },
                        onDecideDelete = { m, accept -> attempt(scope, snackbar) { handleTourDeleteDecision(repo, m, accept, selectedTourId, scope, snackbar) } },
                        onDecideEdit = { m, accept -> attempt(scope, snackbar) { handleTourEditDecision(repo, m, accept, compare, scope, snackbar) } },
                        modifier = Modifier.fillMaxWidth().weight(1f))
                } else {
                    // Only the places tab builds rows. The first row has an empty title, so only
                    // its buttons show.
                    val rows: List<Pair<String, List<Pair<String, () -> Unit>>>> = when (tab.value) {
                        Tab.POIS -> listOf("" to listOf<Pair<String, () -> Unit>>(
                            "📍 Mostani helyem mentése" to { scope.launch { saveHereLocation(context, scope, snackbar, dialog) }; Unit },
                            "🗺 Hely kijelölése a térképen" to { tab.value = Tab.MAP; toast(scope, snackbar, "Nyomd hosszan a térképet ott, ahová a helyet tennéd") },
                        )) + pois.map { p ->
                            "📌 ${p.name}" + (if (p.note.isNotBlank()) " – ${p.note}" else "") to listOf<Pair<String, () -> Unit>>(
                                "Navigáció ide" to { dialog.value = Dialog.RouteStyle(listOf(Waypoint(p.lat, p.lng, p.name)), p.name, navMode.value) },
                                "✏️" to { dialog.value = Dialog.RenamePoi(p) },
                                "🗑" to { dialog.value = Dialog.DeletePoi(p) },
                                "🚩" to { dialog.value = Dialog.Report(ReportTarget("poi", p.id, p.name, lat = p.lat, lng = p.lng)) },
                            )
                        }
                        else -> emptyList()
                    }
                    LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A row's title and its button row are each skipped when empty.
                        items(rows) { (text, actions) ->
                            if (text.isNotEmpty()) Text(text)
                            if (actions.isNotEmpty()) Row { actions.forEach { (label, go) -> TextButton(go) { Text(tr(label)) } } }
                        }
                    }
                }
                OfflineBanner(repo)
            }
        }
        // Drawn in the outer Box over the Scaffold, below the top bar.
        PttBanner(Modifier.align(Alignment.TopCenter).padding(top = 72.dp))
        // The planner covers the screen while it is set; on save it closes and the tours tab shows
        // the new tour, fitted.
        planner.value?.let { p ->
            PlannerScreen(repo, p, { toast(scope, snackbar, it) }, { planner.value = null }) { saved ->
                planner.value = null
                selectedTourId.value = saved.id
                tab.value = Tab.TOURS
                fitKey.intValue++
            }
        }
        TutorialOverlay(
            tutorialActionHandler(tour, context, dialog, planner, selectedTourId, tab, toursState, fitKey, groupState, userState),
            tutorialFinishHandler(scope, planner, repo, tour, context, dialog, selectedTourId, tab, toursState, fitKey, groupState, userState),
        )
    }
    // The dialogs are drawn after the Box, outside the main layout.
    val close = { dialog.value = null }
    val open = { d: Dialog -> dialog.value = d }
    // The dialogs of the map; the tabs' and the menu's own join as they come.
    when (val d = dialog.value) {
        Dialog.Offline -> OfflineDialog(offlineOnly, { on -> scope.launch { repo.setOfflineOnly(on) } }, visibleArea, tour, close)
        Dialog.Diagnostics -> MapDiagnosticsDialog(satellite, offlineOnly, close)
        // Collected inside the branch, so the flow is watched only while this dialog shows.
        Dialog.Display -> DisplayDialog(repo.display.collectAsStateWithLifecycle().value, { scope.launch { setDisplaySettingsCall(repo, it) } }, close)
        Dialog.AutoCheck -> AutoCheckDialog(context.updater, repo.serverUrl.collectAsStateWithLifecycle().value, close)
        Dialog.MeshRadio -> MeshRadioDialog(close)
        Dialog.Drones -> DroneDialog(close)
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
        // Picking a hit closes the search, shows the map and centres it there. Navigating uses the
        // hit's name, or its display name when the name is blank.
        Dialog.Search -> AddressSearchDialog(repo, me?.let { it.lat to it.lng }, { h ->
            close(); tab.value = Tab.MAP; focus = MapFocus(h.lat, h.lng)
        }, { h -> open(Dialog.RouteStyle(listOf(Waypoint(h.lat, h.lng, h.name.ifBlank { h.displayName })), h.name.ifBlank { h.displayName }, navMode.value)) }, close)
        is Dialog.SharedPlaceInfo -> SharedPlaceDialog(d.place, navMode.value, { close(); tab.value = Tab.MAP; focus = MapFocus(d.place.lat, d.place.lng) }, open, close)
        is Dialog.NewPoi -> {
            // A plain holder, not state, because the visibility is only read when saving;
            // remember(d) starts it afresh for each NewPoi dialog.
            val vis = remember(d) { Ref.ObjectRef<String>().apply { element = "public" } }
            PoiEditDialog(tr("📍 Új hely"), sar = sar, initialVisibility = "public", onVisibility = { vis.element = it }, onDismiss = close) { name, category, note ->
                close()
                attempt(scope, snackbar) { createPoi(repo, name, d, category ?: "other", note, vis, scope, snackbar) }
            }
        }
        is Dialog.RenamePoi -> {
            // Here the visibility is state, because the edit dialog is given the current value
            // back.
            var vis by remember(d) { mutableStateOf(d.poi.visibility ?: "public") }
            PoiEditDialog(tr("✏️ Hely szerkesztése"), d.poi.name, d.poi.category, d.poi.note, sar, vis, { vis = it }, close) { name, category, note ->
                close()
                attempt(scope, snackbar) { homeScreenRenamePoi(repo, d, name, category ?: "other", note, vis, blocksTick) }
            }
        }
        is Dialog.DeletePoi -> ConfirmDeleteDialog(tr("Törlöd ezt a helyet: ${d.poi.name}?"), close) {
            close(); attempt(scope, snackbar) { deletePoiCall(repo, d, blocksTick) }
        }
        // Adding a zone needs a known fix, and the new zone starts at the current position.
        Dialog.Zones -> PrivacyZonesDialog(zones, { me?.let { open(Dialog.EditZone(null, it.lat, it.lng)) } ?: toast(scope, snackbar, "Nem ismert a pozíciód – engedélyezd a helyhozzáférést") }, { open(Dialog.EditZone(it)) }, { open(Dialog.DeleteZone(it)) }, close)
        is Dialog.EditZone -> PrivacyZoneEditDialog(d.zone, close) { name, radius ->
            open(Dialog.Zones)
            // The zones list reopens before the save finishes.
            attempt(scope, snackbar) { saveZone(d, repo, name, radius, scope, snackbar) }
        }
        is Dialog.DeleteZone -> ConfirmDeleteDialog(tr("Törlöd ezt a privát zónát: ${d.zone.name}?"), { open(Dialog.Zones) }) {
            open(Dialog.Zones); scope.launch { runCatching { deleteZone(repo, d) } }
        }
        // Dismissing or refusing calls markZonesAskedOnce, while agreeing opens the zone list and
        // calls MarkZonesAction.
        Dialog.ZoneAsk -> AlertDialog(
            onDismissRequest = { close(); scope.launch { runCatching { markZonesAskedOnce(repo) } } },
            title = { Text(tr("🔒 Privát zónák")) },
            text = { Text(tr("Otthon, munkahelyen elrejtheted a pozíciódat: a zónán belül a társaid nem látnak.")) },
            confirmButton = { TextButton({ open(Dialog.Zones); scope.launch { runCatching { MarkZonesAction(repo)() } } }) { Text(tr("Beállítom")) } },
            dismissButton = { TextButton({ close(); scope.launch { runCatching { markZonesAskedOnce(repo) } } }) { Text(tr("Nem kell")) } },
        )
        Dialog.BlockSave -> BlockSaveDialog(close) { reason, days, note ->
            close()
            // The drawn points are read at save time; blockDraft and blocksTick go to the helper
            // as well.
            attempt(scope, snackbar) { homeScreenCreateRoadBlock(repo, blockDraft.value.orEmpty(), reason, note, days, blockDraft, blocksTick, scope, snackbar) }
        }
        is Dialog.BlockInfo -> BlockInfoDialog(d.block, close, { open(Dialog.DeleteBlock(d.block)) }) {
            // A report on a block is titled with its icon, or ⛔ for a reason with no icon.
            open(Dialog.Report(ReportTarget("block", d.block.id, BLOCK_ICONS[d.block.reason] ?: "⛔")))
        }
        is Dialog.DeleteBlock -> ConfirmDeleteDialog(tr("Megszünteted ezt a jelölést?"), close) {
            close(); attempt(scope, snackbar) { deleteRoadBlockCall(repo, d, blocksTick) }
        }
        is Dialog.GateInfo -> GateInfoDialog(d.gate, close, { close(); tab.value = Tab.MAP; blockDraft.value = emptyList() },
            { open(Dialog.RouteStyle(listOf(Waypoint(d.gate.lat, d.gate.lng, d.gate.name)), d.gate.name, navMode.value)) },
            onReport = { open(Dialog.Report(ReportTarget("poi", d.gate.id, d.gate.name, lat = d.gate.lat, lng = d.gate.lng))) })
        is Dialog.PhotoView -> PhotoViewDialog(repo, d.photo, {
            close(); attempt(scope, snackbar) { deletePhotoCall(repo, d, blocksTick, scope, snackbar) }
        }, close)
        is Dialog.Messages -> MessagesDialog(user, group?.name.orEmpty(), members, messages, d.to, {}, { text, to -> repo.sendMessage(text, to) }, close) {
            open(Dialog.Report(ReportTarget("message", it.id, it.fromName, groupId = it.groupId)))
        }
        is Dialog.SendMessage -> LaunchedEffect(d) { open(Dialog.Messages(d.to)) }
        is Dialog.Profile -> ProfileDialog(repo, d.userId, open, { attempt(scope, snackbar, it) }, { uri ->
            attempt(scope, snackbar) { homeScreenUploadAvatar(repo, context, uri, scope, snackbar) }
        }, close)
        is Dialog.EditProfile -> EditProfileDialog(d.profile, open, { name, vehicle, bio ->
            attempt(scope, snackbar) { saveProfile(repo, name, vehicle, bio, d, scope, snackbar, dialog) }
        }) { open(Dialog.Profile(d.profile.id)) }
        Dialog.CreateGroup -> TextAskDialog("Új csapat", "A csapat neve", "Létrehozás", { name ->
            close(); attempt(scope, snackbar) { createGroup(repo, name) }
        }, close)
        Dialog.JoinGroup -> TextAskDialog("Csatlakozás kóddal", "Meghívókód", "Csatlakozás", { code ->
            close(); attempt(scope, snackbar) { joinGroup(repo, code) }
        }, close)
        Dialog.LeaveGroup -> AlertDialog(
            onDismissRequest = close,
            text = { Text(tr("Kilépsz ebből a csapatból: ${group?.name.orEmpty()}?")) },
            confirmButton = { TextButton({ close(); attempt(scope, snackbar) { leaveGroup(repo) } }) { Text(tr("Kilépek")) } },
            dismissButton = { TextButton(close) { Text(tr("Mégse")) } },
        )
        Dialog.Directory -> DirectoryDialog(repo, scope, snackbar, open, close)
        Dialog.Leaderboard -> LeaderboardDialog(repo, user?.id, { open(Dialog.Profile(it)) }, close)
        Dialog.SarReport -> SarReportDialog(repo, sarOp, scope, snackbar, close)
        is Dialog.SarSos -> SarSosDialog(repo, d.op, close)
        is Dialog.SarPhone -> TextAskDialog("📞 Telefonszám", "+36 30 123 4567", "Mentés", { phone ->
            sarPhoneBusy.value = true
            // sarPhoneBusy is set before the save starts and is passed on to the helper.
            scope.launch { savePhoneNumber(repo, phone, d, dialog, selectedTourId, scope, snackbar, userState, sarPhoneBusy) }
        }, close)
        Dialog.SarTasks -> SarTasksDialog(repo, open, close)
        is Dialog.SarTaskActions -> SarTaskActionsDialog(repo, d.task, scope, snackbar, { t -> t.navTarget?.let { tab.value = Tab.MAP; focus = MapFocus(it.lat, it.lng) } }, close)
        is Dialog.SarLeave -> AlertDialog(
            onDismissRequest = close,
            title = { Text(tr("🚪 Kilépés a mentő módból")) },
            text = { Text(tr("Kilépsz ebből a mentésből: ${d.op.name}?")) },
            confirmButton = { TextButton({ close(); attempt(scope, snackbar) { leaveSar(repo, d, scope, snackbar) } }) { Text(tr("Kilépek")) } },
            dismissButton = { TextButton(close) { Text(tr("Mégse")) } },
        )
        is Dialog.NavMode -> AlertDialog(
            onDismissRequest = close,
            title = { Text(tr(if (d.welcome) "Mivel jársz leggyakrabban?" else "Járműprofil")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // A header shows only for entries that carry a group title.
                    vehicleList(navMode.value).forEach { (title, key, m) ->
                        title?.let { VehicleGroupHeader(tr(it)) }
                        // Picking a mode moves to the dialog in d.then at once, while the mode is
                        // saved in the background.
                        FilterChip(navMode.value == key, { dialog.value = d.then; attempt(scope, snackbar) { setNavModeCall(repo, key) } },
                            label = { ModeIcon(key); Text(" " + tr(m.label)) })
                    }
                }
            },
            confirmButton = { TextButton({ dialog.value = d.then }) { Text(tr("Bezárás")) } },
        )
        Dialog.Guide -> {
            // Runs once each time the guide dialog opens.
            LaunchedEffect(Unit) { markGuideSeen(repo) }
            TutorialPicker(guideDone, { t -> close(); Tutorial.start(t) }, close)
        }
        is Dialog.VoiceClips -> VoiceClipsDialog(d.operationId, close)
        is Dialog.LocalRecords -> LocalRecordsDialog(repo, d.lat, d.lng, d.radius, d.title, d.kinds, { open(Dialog.Profile(it)) }, null, close)
        Dialog.Ideas -> IdeasDialog(repo, { close(); toast(scope, snackbar, it) }, close)
        Dialog.ChangePassword -> PasswordDialog("🔑 Jelszó módosítása", true, "Mentés", { current, next ->
            close(); attempt(scope, snackbar) { changePasswordAndNotify(repo, current, next, scope, snackbar) }
        }, close)
        Dialog.DeleteAccount -> PasswordDialog("🗑 Fiókom törlése", false, "Végleges törlés", { password, _ ->
            close(); attempt(scope, snackbar) { deleteAccountAndNotify(repo, password, scope, snackbar) }
        }, close)
        Dialog.DeleteAvatar -> ConfirmDeleteDialog(tr("Törlöd a profilképed?"), close) {
            close(); attempt(scope, snackbar) { deleteAvatarOnce(repo) }
        }
        // A non-number gives null, and a number is clamped: 5 becomes 20 and 3000 becomes 2000.
        Dialog.FuelRange -> TextAskDialog("⛽ Hatótáv", "km (20–2000)", "Mentés", { km ->
            attempt(scope, snackbar) { FuelRangeAction(repo, km.toIntOrNull()?.coerceIn(20, 2000), scope, snackbar, userState, dialog)() }
        }, close)
        is Dialog.RequestJoin -> TextAskDialog("🙋 ${d.group.name}", "Pár szó magadról", "🙋 Kérem", { text ->
            close(); attempt(scope, snackbar) { requestJoinAndNotify(repo, d, text, scope, snackbar) }
        }, close)
        // Showing a ride clears the selected tour, so the ride track stands alone on the map and
        // fits.
        Dialog.Rides -> RidesDialog(repo, group?.id, { toast(scope, snackbar, it) }, { ride ->
            shownRide.value = ride; selectedTourId.value = null; tab.value = Tab.MAP; fitKey.intValue++
        }, { t -> close(); selectedTourId.value = t.id; tab.value = Tab.TOURS }, close)
        is Dialog.Report -> ReportDialog(d.target, { repo.api.report(d.target, it) }, { close(); toast(scope, snackbar, it) }, close)
        else -> {}
    }
    // The photo editor shows over any dialog while a capture waits; after the upload it closes,
    // and blocksTick reloads the area's photos.
    editing.value?.let { edit ->
        PhotoEditorDialog(edit, { bitmap ->
            scope.launch {
                // The photo carries the id of the first active rescue operation, or null.
                uploadCapturedPhoto(edit, repo, sarMe?.operations?.firstOrNull { it.status == "active" }?.operationId, context, bitmap, { toast(scope, snackbar, it) }) {
                    editing.value = null
                    blocksTick.intValue++
                }
            }
        }, { editing.value = null })
    }
    // A dispatcher's invitation, then a task not seen yet, then a dispatcher asking for my position.
    val invite = sarMe?.operations?.firstOrNull { it.status == "invited" && it.operationId !in laterInvites }
    // A task counts as new while it is open and its id is not in the seen set.
    val newTask = mySarTasks.firstOrNull { it.isOpen && it.id.toString() !in sarTasksSeen }
    // Rescue prompts wait until no dialog is open, and an invitation comes before a new task. The
    // trailing action adds the operation to laterInvites, hiding that invite.
    if (invite != null && dialog.value == null) SarInviteDialog(repo, invite, snackbar) { laterInvites = laterInvites + invite.operationId }
    else if (newTask != null && dialog.value == null) NewSarTaskPopup(newTask, {
        // Opening and dismissing both mark the task seen, so the popup does not come back.
        scope.launch { repo.markSarTasksSeen(listOf(newTask.id)) }; dialog.value = Dialog.SarTaskActions(newTask)
    }) { scope.launch { repo.markSarTasksSeen(listOf(newTask.id)) } }
    // Agreeing starts a remote roam through start, so the permission check runs as it does for any
    // navigation.
    if (sarShareAsk.value) AlertDialog(
        onDismissRequest = { sarShareAsk.value = false },
        text = { Text(tr("📡 Az irányító kéri, hogy oszd meg a pozíciódat.")) },
        confirmButton = { TextButton({ sarShareAsk.value = false; start(Pending.RemoteRoam) }) { Text(tr("Engedélyezem")) } },
        dismissButton = { TextButton({ sarShareAsk.value = false }) { Text(tr("Később")) } },
    )
}
