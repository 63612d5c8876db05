package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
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
    val night = repo.night.collectAsStateWithLifecycle()
    val satellite by repo.satellite.collectAsStateWithLifecycle()
    val topo by repo.topo.collectAsStateWithLifecycle()
    val trails by repo.trails.collectAsStateWithLifecycle()
    val offlineOnly by repo.offlineOnly.collectAsStateWithLifecycle()
    val radar = repo.radar.collectAsStateWithLifecycle()
    val protectedAreas = repo.protectedAreas.collectAsStateWithLifecycle()
    var tab by remember { mutableStateOf(Tab.MAP) }
    var menu by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<Dialog?>(null) }
    var selectedTourId by remember { mutableStateOf<Long?>(null) }
    var fitKey by remember { mutableIntStateOf(0) }
    var radarToggle by remember { mutableStateOf<RadarToggle?>(null) }
    var visibleArea by remember { mutableStateOf<BoundingBox?>(null) }
    val tour = tours.firstOrNull { it.id == selectedTourId }
    val avatars by produceState(emptyMap<String, Bitmap>(), locations) {
        value = locations.mapNotNull { r -> r.avatarUrl?.let { url -> repo.avatars.get(url)?.let { url to it } } }.toMap()
    }
    LaunchedEffect(Unit) { repo.notices.collect { toast(scope, snackbar, it) } }
    LaunchedEffect(Unit) { repo.incoming.collect(MessageSnackbarCollector(snackbar)) }
    LaunchedEffect(repo) { repeatRefreshLoop(repo, this) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group?.name ?: tr("Válassz csapatot")) },
                actions = {
                    IconButton({ scope.launch { toggleNightMode(repo, night) } }) { Text(if (night.value) "☀" else "🌙") }
                    Box {
                        IconButton({ menu = true }) { Text("⋮") }
                        DropdownMenu(menu, { menu = false }) {
                            groups.forEach { g -> DropdownMenuItem({ Text(g.name) }, { menu = false; scope.launch { repo.selectGroup(g.id) } }) }
                            DropdownMenuItem({ Text(tr("🗺 Offline térképek")) }, { menu = false; dialog = Dialog.Offline })
                            DropdownMenuItem({ Text(tr("🩺 Térkép diagnosztika")) }, { menu = false; dialog = Dialog.Diagnostics })
                            DropdownMenuItem({ Text(tr("Kijelentkezés")) }, { menu = false; scope.launch { repo.logout() } })
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(tab.ordinal) {
                Tab.entries.forEach { t ->
                    TabItem(tab == t, { tab = t }, text = { Text(tr(when (t) { Tab.MAP -> "Térkép"; Tab.TOURS -> "Túrák"; Tab.POIS -> "Helyek"; Tab.TEAM -> "Csapat" })) })
                }
            }
            if (tab == Tab.MAP) Box(Modifier.fillMaxWidth().weight(1f)) {
                RiderMap(
                    riders = mergeMeshRiders(locations, meshRiders),
                    tour = tour,
                    fitKey = fitKey,
                    modifier = Modifier.fillMaxSize(),
                    pois = pois,
                    avatars = avatars,
                    satellite = satellite,
                    topo = topo,
                    trails = trails,
                    me = me,
                    offlineOnly = offlineOnly,
                    night = night.value,
                    onBoundsChanged = { visibleArea = it },
                    startAtMe = true,
                    radar = radar.value,
                    protectedAreas = protectedAreas.value,
                    radarToggle = radarToggle,
                    allTours = tours,
                    onTourClick = { selectedTourId = it.id; fitKey++ },
                )
                Column(Modifier.align(Alignment.TopStart).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    MapLayersButton(
                        radar = radar.value,
                        onRadar = { scope.launch { toggleRadar(repo, radar) }; radarToggle = RadarToggle(!radar.value) },
                        protectedAreas = protectedAreas.value,
                        onProtectedAreas = { scope.launch { toggleProtectedAreas(repo, protectedAreas, scope, snackbar) } },
                        baseMap = baseMapOf(satellite, topo, trails),
                        onBaseMap = { scope.launch { updateBaseMap(repo, it) } },
                    )
                    SmallFloatingActionButton({ fitKey++ }) { Text("👥") }
                }
            } else {
                val rows: List<String> = when (tab) {
                    Tab.TOURS -> tours.map { "🗺 ${it.name}" }.ifEmpty { listOf(tr("Még nincs túra ebben a csapatban.")) }
                    Tab.POIS -> pois.map { "📌 ${it.name}" }
                    else -> members.map { "👤 ${it.name}" }
                }
                LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(rows) { Text(it) }
                }
            }
            OfflineBanner(repo)
        }
    }
    val close = { dialog = null }
    // The dialogs of the map; the tabs' and the menu's own join as they come.
    when (dialog) {
        Dialog.Offline -> OfflineDialog(offlineOnly, { on -> scope.launch { repo.setOfflineOnly(on) } }, visibleArea, tour, close)
        Dialog.Diagnostics -> MapDiagnosticsDialog(satellite, offlineOnly, close)
        else -> {}
    }
}
