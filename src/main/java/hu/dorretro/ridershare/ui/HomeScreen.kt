package hu.dorretro.ridershare.ui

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
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab as TabItem
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.data.RiderRepository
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
    var tab by remember { mutableStateOf(Tab.MAP) }
    var menu by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { repo.notices.collect { toast(scope, snackbar, it) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group?.name ?: tr("Válassz csapatot")) },
                actions = {
                    Box {
                        IconButton({ menu = true }) { Text("⋮") }
                        DropdownMenu(menu, { menu = false }) {
                            groups.forEach { g -> DropdownMenuItem({ Text(g.name) }, { menu = false; scope.launch { repo.selectGroup(g.id) } }) }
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
            val rows: List<String> = when (tab) {
                Tab.MAP -> mergeMeshRiders(locations, meshRiders).map { "📍 ${it.name}: %.5f, %.5f".format(it.lat, it.lng) }
                Tab.TOURS -> tours.map { "🗺 ${it.name}" }.ifEmpty { listOf(tr("Még nincs túra ebben a csapatban.")) }
                Tab.POIS -> pois.map { "📌 ${it.name}" }
                Tab.TEAM -> members.map { "👤 ${it.name}" }
            }
            LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(rows) { Text(it) }
            }
            OfflineBanner(repo)
        }
    }
}
