/*
 * Shows a dialog for managing offline map data. It has a switch for showing only the offline map,
 * the offline routing pack section, and an area choice between the selected tour's route and the
 * visible map area. It also offers tile downloads for the base map, satellite and terrain layers,
 * and per-country fallback regions. A `tick` counter drives refreshes: a polling effect increments
 * it every second after calling `OfflineMaps.finishDownloads`, and user actions also increment it,
 * so values remembered on `tick` (network meteredness, region states) are read again. Tile
 * download progress comes from the `OfflineMaps.area` flow. The base map, satellite and terrain
 * buttons stay disabled while that flow is Running, or on a metered network until the mobile-data
 * checkbox is ticked.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.map.OfflineMaps
import hu.dorretro.ridershare.nav.RoutingPack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

/**
 * The offline-only flag is hoisted: the dialog only displays `offlineOnly` and reports changes
 * through `onOfflineOnly`. A null `visibleArea` with no usable tour leaves every area-based
 * download disabled.
 */
@Composable
fun OfflineDialog(
    offlineOnly: Boolean,
    onOfflineOnly: (Boolean) -> Unit,
    /** Jelenleg látható terület. */
    visibleArea: BoundingBox?,
    /** Kiválasztott túra — ha van, az útvonala mentén tölthető le. */
    tour: Tour?,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Növelése újraszámolja a letöltések és a hálózat állapotát.
    var tick by remember { mutableIntStateOf(0) }
    // Region waiting for delete confirmation; while it is non-null, the confirmation dialog is
    // composed above the main dialog.
    var deleteRegion by remember { mutableStateOf<OfflineMaps.Region?>(null) }

    deleteRegion?.let { r ->
        ConfirmDeleteDialog(
            "A letöltött „${r.name}” térkép (${r.approxMb} MB körül)",
            { deleteRegion = null },
            {
                OfflineMaps.delete(ctx, r)
                deleteRegion = null
                // Incremented so that the deleted region's row re-reads its state at once instead
                // of on the next one-second poll.
                tick++
            },
        )
    }

    // Másodpercenként lezárja a befejezett letöltéseket és frissíti az állapotot.
    LaunchedEffect(Unit) {
        // The loop lives as long as the dialog is composed; `LaunchedEffect(Unit)` cancels it when
        // the dialog leaves composition.
        while (true) {
            OfflineMaps.finishDownloads(ctx)
            tick++
            kotlinx.coroutines.delay(1000)
        }
    }

    val area by OfflineMaps.area.collectAsStateWithLifecycle()
    // Ha mobilneten vagy, csak jelzett engedéllyel töltünk.
    val metered = remember(tick) { OfflineMaps.isMetered(ctx) }
    // A túra (ha van) útvonala mentén is szedhetjük a csempéket.
    val tourPoints = tour?.let { t ->
        val pts = t.route?.geometry ?: t.waypoints.map { listOf(it.lat, it.lng) }
        // The route geometry is preferred over the waypoints, and each point is read as a `[lat,
        // lng]` list. `takeIf` turns an empty list into null, so a tour without points behaves as
        // if no tour were selected.
        pts.map { GeoPoint(it[0], it[1]) }.takeIf { it.isNotEmpty() }
    }
    // The route's bounding box is scaled by 1.3, leaving a margin around the route for the
    // satellite and terrain downloads.
    val tourBox = tourPoints?.let { BoundingBox.fromGeoPointsSafe(it).increaseByScale(1.3f) }
    // Remembered without keys, so the default (route when the tour has points) comes only from the
    // first composition.
    var useTour by remember { mutableStateOf(tourPoints != null) }
    var maxZoom by remember { mutableIntStateOf(16) }
    var allowMobile by remember { mutableStateOf(false) }
    // Area for the satellite and terrain estimates and downloads. It falls back to the visible
    // area when the route is not chosen or the tour has no points.
    val box = if (useTour && tourBox != null) tourBox else visibleArea
    // Every satellite and terrain download starts at zoom 10; only the upper bound is chosen by
    // the user.
    val minZoom = 10
    // Base-map tiles follow the route itself when it is chosen, otherwise the visible area. They
    // do not depend on `maxZoom`, which only affects the satellite and terrain layers.
    val osmTiles = remember(useTour, visibleArea, tourPoints) {
        if (useTour && tourPoints != null) OfflineMaps.osmTilesForRoute(tourPoints)
        else if (visibleArea != null) OfflineMaps.osmTilesForArea(visibleArea)
        else emptyList()
    }
    // Both estimates are 0 when there is no area, which keeps their download buttons disabled.
    // They are recomputed only when the area or `maxZoom` changes.
    val satTiles = remember(box, maxZoom) { box?.let { OfflineMaps.estimateSatellite(it, minZoom, maxZoom) } ?: 0 }
    val topoTiles = remember(box, maxZoom) { box?.let { OfflineMaps.estimateTopo(it, minZoom, maxZoom) } ?: 0 }
    val busy = area is OfflineMaps.AreaState.Running
    // Ticking the checkbox once lifts this block for as long as the dialog stays composed.
    val blockedByNetwork = metered && !allowMobile

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("Offline térkép") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // --- Csak letöltött térkép ---
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Csak letöltött térkép", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "A térkép nem használ mobilnetet; csak a telefonon tárolt térkép látszik.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch does not change its own state; it shows the new value only after
                    // the caller passes it back as `offlineOnly`.
                    Switch(checked = offlineOnly, onCheckedChange = onOfflineOnly)
                }

                HorizontalDivider()
                // Receives `tick`, so the section's polling effect restarts on every tick change.
                OfflineRoutingSection(tick)

                // --- Területválasztás ---
                HorizontalDivider()
                Text("Terület", style = MaterialTheme.typography.titleSmall)
                // The area chips are offered only when the tour yields at least one point.
                if (tourPoints != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = useTour,
                            onClick = { useTour = true },
                            label = { Text("Útvonal") },
                        )
                        FilterChip(
                            selected = !useTour,
                            onClick = { useTour = false },
                            label = { Text("Látható terület") },
                        )
                    }
                } else {
                    Text(
                        "A térképen most látható terület (válassz ki egy túrát az útvonala menti letöltéshez).",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The checkbox is hidden off metered networks, but `allowMobile` keeps its value
                // if the network later becomes metered again.
                if (metered) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = allowMobile, onCheckedChange = { allowMobile = it })
                        Text("Mobilneten vagy – letöltés így is", style = MaterialTheme.typography.bodySmall)
                    }
                }

                // --- Folyamat/eredmény ---
                when (val a = area) {
                    is OfflineMaps.AreaState.Running -> {
                        // A zero total would give a division by zero, so it shows an empty bar
                        // instead; for example, 30 done of 120 gives 0.25.
                        LinearProgressIndicator(
                            progress = { if (a.total > 0) a.done.toFloat() / a.total else 0f },
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${a.done} / ${a.total} csempe", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            // Only shown while a tile download is running.
                            TextButton(onClick = { OfflineMaps.cancelDownload() }) { Text("Mégse") }
                        }
                    }
                    is OfflineMaps.AreaState.Finished -> {
                        // The error count decides between the plain done message and the retry
                        // hint.
                        Text(
                            if (a.errors == 0) "Kész: ${a.total} csempe a telefonon."
                            else "Kész, ${a.errors} hibával (próbáld újra, a meglévők kimaradnak).",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Idle shows nothing, so the section is absent before the first download.
                    OfflineMaps.AreaState.Idle -> {}
                }

                // --- 1) Alaptérkép ---
                HorizontalDivider()
                Text("Alaptérkép – eredeti OpenStreetMap", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Amit online megnézel, az 19-es nagyításig a telefonon marad, és offline is pontosan így látszik. " +
                    "Előre a túra útvonala mentén vagy a látható területre tölthető le, 16-os nagyításig " +
                    "(az OpenStreetMap szabályai szerint e fölött tilos előre letölteni – a 17–18-as részleteket nézd meg online, és megmaradnak).",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Above 8000 tiles the base-map download is refused, not just warned about.
                val osmTooBig = osmTiles.size > 8000
                // The size estimate assumes 15 KB per tile, uses integer division and adds 1 so it
                // never shows 0 MB; 500 tiles gives 7500 / 1024 = 7, plus 1, so 8 MB.
                val osmHint = when {
                    osmTiles.isEmpty() -> "Nézd meg a térképen a kívánt területet."
                    osmTooBig -> "Túl nagy terület (több mint 8000 csempe) – nagyíts rá, vagy válassz túrát."
                    else -> "${osmTiles.size} csempe · kb. ${osmTiles.size * 15 / 1024 + 1} MB"
                }
                Text(
                    osmHint,
                    color = if (osmTooBig) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The button requires a non-empty, not-too-large tile list, no running download
                // and a usable network.
                OutlinedButton(
                    onClick = { OfflineMaps.downloadOsm(osmTiles) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = osmTiles.isNotEmpty() && !osmTooBig && !busy && !blockedByNetwork,
                ) { Text("Letöltés") }

                // --- 2) Műholdkép ---
                HorizontalDivider()
                Text("Műholdkép", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Részletesség:")
                    // These chips set `maxZoom` (default 16), the upper zoom bound for the
                    // satellite and terrain estimates and downloads.
                    listOf(15, 16, 17, 18, 19).forEach { z ->
                        FilterChip(selected = maxZoom == z, onClick = { maxZoom = z }, label = { Text("$z") })
                    }
                }
                // Unlike the base map, more than 50,000 satellite tiles only turns the hint red;
                // the button stays enabled.
                val tooBig = satTiles > 50_000
                // The satellite estimate assumes 20 KB per tile with no rounding up; 3000 tiles
                // gives 60000 / 1024 = 58 MB, and under about 52 tiles it shows 0 MB.
                val satHint = when {
                    box == null -> "Nézd meg a térképen a kívánt területet."
                    else -> "$satTiles csempe · kb. ${satTiles * 20 / 1024} MB" +
                        if (tooBig) " – nagy letöltés, sokáig tarthat és sok tárhelyet foglal" else ""
                }
                Text(
                    satHint,
                    color = if (tooBig) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The satellite download covers zoom 10 through the chosen `maxZoom` over `box`,
                // and the terrain button below uses the same bounds.
                OutlinedButton(
                    onClick = { box?.let { OfflineMaps.downloadSatellite(ctx, it, minZoom, maxZoom) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = box != null && satTiles > 0 && !busy && !blockedByNetwork,
                ) { Text("Műholdkép letöltése") }

                // --- Domborzat ---
                OutlinedButton(
                    onClick = { box?.let { OfflineMaps.downloadTopo(ctx, it, minZoom, maxZoom) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = box != null && topoTiles > 0 && !busy && !blockedByNetwork,
                ) { Text("⛰ Domborzat letöltése (${topoTiles} csempe, max. 17-es részletesség)") }

                // --- 3) Tartalék offline térkép ---
                HorizontalDivider()
                Text(
                    "Tartalék offline térkép (országonként)",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "Csak ott látszik, ahol nincs a telefonon eredeti csempe és nincs net – " +
                    "így sehol sem marad üres a térkép. Más stílusú, mint az eredeti. " +
                    "Csak Wi-Fin töltődik le.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each region's row reads its state again on every tick, so download percentages
                // and finished downloads appear without further user action.
                OfflineMaps.regions.forEach { region ->
                    val st = remember(tick) { OfflineMaps.state(ctx, region) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(region.name)
                            Text(
                                when (st) {
                                    is OfflineMaps.RegionState.Ready -> "letöltve · ${st.sizeMb} MB"
                                    is OfflineMaps.RegionState.Downloading -> "letöltés… ${st.percent}% (Wi-Fi)"
                                    OfflineMaps.RegionState.Missing -> "kb. ${region.approxMb} MB"
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // A region that is downloading gets no button, so it cannot be started
                        // again or deleted mid-download.
                        when (st) {
                            is OfflineMaps.RegionState.Ready -> TextButton(
                                onClick = { deleteRegion = region },
                            ) { Text("Törlés") }
                            is OfflineMaps.RegionState.Downloading -> {}
                            // `tick++` right after starting makes the row re-read its state at
                            // once, so it does not wait for the next poll to leave the Missing
                            // state.
                            OfflineMaps.RegionState.Missing -> TextButton(
                                onClick = { OfflineMaps.download(ctx, region); tick++ },
                            ) { Text("Letöltés") }
                        }
                    }
                }
                // Attribution for the satellite and map tile sources.
                Text(
                    "A műholdképek az Esri World Imagery szolgáltatásból, a térkép az OpenStreetMap közreműködőitől származik.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/** Az offline útvonaltervező csomag állapota és automatikus letöltésének kapcsolója. */
@Composable
private fun OfflineRoutingSection(tick: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by RoutingPack.state.collectAsStateWithLifecycle()
    // The saved auto-download setting is read only once per composition of this section; after
    // that, the switch keeps it in sync locally.
    var auto by remember { mutableStateOf(RoutingPack.autoEnabled(ctx)) }
    val server = ctx.repository.serverUrl.collectAsStateWithLifecycle().value
    // 2 mp-enként frissíti a csomag állapotát; a tick változásakor újraindul.
    LaunchedEffect(tick) {
        // Because the dialog increments `tick` every second, this effect is restarted before its
        // 2-second delay ends. As a result, `refreshState` actually runs about once a second while
        // the dialog is open.
        while (true) {
            RoutingPack.refreshState(ctx)
            delay(2000)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("🧭 Offline útvonaltervezés", style = MaterialTheme.typography.titleSmall)
            // For Ready, `updatedAt` is cut to its first ten characters, and each "-" is replaced
            // by ". " with a trailing ".", so a YYYY-MM-DD prefix becomes "YYYY. MM. DD.".
            Text(
                when (val s = state) {
                    is RoutingPack.State.Ready ->
                        "✅ Kész (Magyarország, ${s.sizeMb} MB" +
                        (s.updatedAt?.let { ", ${it.take(10).replace("-", ". ")}." } ?: "") +
                        ") – net nélkül is tervez."
                    is RoutingPack.State.Downloading -> "⬇ Letöltés: ${s.percent}%"
                    RoutingPack.State.Waiting -> "⏳ Wi-Fire vár, utána magától letölti."
                    // The Missing text depends on the local `auto` switch value, so it changes as
                    // soon as the switch is flipped.
                    RoutingPack.State.Missing ->
                        if (auto) "Wi-Fin magától letölti (kb. 200–400 MB)."
                        else "Kikapcsolva – net nélkül csak a mentett túrákon navigál."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Flipping the switch saves the setting through `RoutingPack.setAuto`. Turning it on also
        // refreshes the state twice, 2 seconds apart, so a Waiting or Downloading state shows up
        // even between polls.
        Switch(
            checked = auto,
            onCheckedChange = {
                auto = it
                RoutingPack.setAuto(ctx, it)
                if (it) scope.launch {
                    repeat(2) { RoutingPack.refreshState(ctx); delay(2000) }
                }
            },
        )
    }
    // Hidden while the pack is Ready or Downloading. Its click starts the download even with
    // auto-download off, and refreshes the state twice, 2 seconds apart.
    if (state !is RoutingPack.State.Ready && state !is RoutingPack.State.Downloading) {
        OutlinedButton(onClick = {
            scope.launch { repeat(2) { RoutingPack.refreshState(ctx, now = true); delay(2000) } }
        }) { Text("Letöltés") }
    }
}
