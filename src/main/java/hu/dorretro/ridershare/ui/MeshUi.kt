/*
 * Builds the Compose dialog for connecting and configuring up to two mesh radios, plus helpers
 * that merge radio-heard rider positions into server ones and describe how each rider can be
 * reached over the radio. MeshRadioDialog collects the bridge's stats and the radio state flows,
 * handles the runtime permission request, and renders one RadioSection per radio. Each section
 * reads its own radio's state and device list and calls connect, resume, forget or a configuration
 * run on it. BandPicker writes the chosen band straight to the radio, and a local counter makes
 * the section recompose. meshReach and MeshReachList both pass heard and path state to
 * meshReachText, which formats the lines shown for each user.
 */
package hu.dorretro.ridershare.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.data.MeshPath
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.mesh
import hu.dorretro.ridershare.mesh.MeshBridge
import hu.dorretro.ridershare.mesh.MeshRadio
import kotlinx.coroutines.launch

/**
 * Region codes reported in the radio's LoRa config, mapped to display labels; codes not listed
 * here are shown as the raw number where a fallback exists.
 */
private val REGION_NAMES = mapOf(
    0 to "nincs beállítva",
    1 to "US 915",
    2 to "EU 433 MHz",
    3 to "EU 868 MHz",
    16 to "MY 433 MHz",
)

/** A rádiókereséshez szükséges jogosultságok (Android 12 előtt csak a pontos hely). */
fun meshPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    /**
     * On API 31 and above the scan needs both Bluetooth runtime permissions as well as fine
     * location; below that only fine location is requested.
     */
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * True only when every permission returned by meshPermissions is granted, so a partial grant still
 * counts as not granted.
 */
fun hasMeshPermissions(context: Context): Boolean =
    meshPermissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/** A Meshtastic rádiók kapcsolódási és beállítási dialógusa. */
@SuppressLint("MissingPermission")
@Composable
fun MeshRadioDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val bridge = context.mesh
    // These are collected with lifecycle awareness, so the dialog recomposes whenever the bridge
    // stats or either radio's state changes.
    val stats by bridge.stats.collectAsStateWithLifecycle()
    val st by bridge.radio.state.collectAsStateWithLifecycle()
    val st2 by bridge.radio2.state.collectAsStateWithLifecycle()
    // Seeded from the current grant status and updated only by the permission launcher callback.
    var granted by remember { mutableStateOf(hasMeshPermissions(context)) }
    var pendingScan by remember { mutableStateOf<MeshRadio?>(null) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted = result.values.all { it }
        if (granted) pendingScan?.startScan()
    }
    // Jogosultság csak itt kérdezhető (a szkennt indító gombnál); a keresésre küldött kérést a [pendingScan] őrzi.
    val startScan = remember(permLauncher) {
        { radio: MeshRadio ->
            pendingScan = radio
            // Because granted is a delegated state, the lambda reads its current value at click
            // time rather than the value from when it was remembered.
            if (granted) radio.startScan() else permLauncher.launch(meshPermissions())
        }
    }
    // Computed once on first composition, so the second section opens expanded if radio 2 already
    // has a remembered address or is connected. Later state changes do not collapse it.
    var showSecond by remember { mutableStateOf(st2.address != null || st2.connected) }
    // Only the channel name is needed here; the PSK half of the pair is used inside each
    // RadioSection.
    val channelName = bridge.channel().first

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Kész") } },
        title = { Text("Meshtastic rádió") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The header is omitted while only one radio is shown, so a single radio gets no
                // numbering.
                RadioSection(bridge.radio1, granted, header = if (showSecond) "📻 1. rádió" else null, onStartScan = startScan)
                // Traffic counters and the reach list appear only after the first radio's
                // configuration has been read.
                if (st.ready) {
                    Text("Hallott: ${stats.heard} · feltöltve: ${stats.up} · rádióra küldve: ${stats.down}",
                        style = MaterialTheme.typography.bodySmall)
                    MeshReachList(bridge)
                }
                HorizontalDivider()
                if (!showSecond) {
                    TextButton(onClick = { showSecond = true }) { Text("➕ Második rádió kapcsolása (más frekvenciasáv – híd)") }
                } else {
                    RadioSection(bridge.radio2, granted, header = "📻 2. rádió (átjátszó)", onStartScan = startScan)
                }
                // The relay summary is shown only while the radio holder reports bridging between
                // the two bands.
                if (bridge.radio.bridging()) {
                    Text("🔁 Átjátszó: ${REGION_NAMES[bridge.radio1.band]} ⇄ ${REGION_NAMES[bridge.radio2.band]} – a „$channelName” " +
                        "csatornán ami az egyik sávon jön, a másikon is kimegy (a feladó nevével, mindenhol csak egyszer).",
                        style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                }
            }
        }
    )
}

/** Egy rádió fejezete a dialógusban: keresés, kapcsolat, beállítás. */
@SuppressLint("MissingPermission")
@Composable
private fun RadioSection(radio: MeshRadio, granted: Boolean, header: String?, onStartScan: (MeshRadio) -> Unit) {
    val bridge = LocalContext.current.mesh
    val st by radio.state.collectAsStateWithLifecycle()
    val devices by radio.devices.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val configuringState = remember { mutableStateOf(false) }
    var configuring by configuringState
    var bandPick by remember { mutableStateOf(0) } // a sáv-választó újrarajzolásához
    val (channelName, psk) = bridge.channel()
    // The radio counts as on the team channel only after its settings are read and both the
    // channel name and the key match.
    val onChannel = st.ready && radio.matches(channelName, psk)

    if (header != null) Text(header, style = MaterialTheme.typography.titleSmall)
    // Neither connected nor connecting: show the scan view. Otherwise show the connection and
    // configuration view.
    if (!st.connected && !st.connecting) {
        if (radio.slot == 1) {
            Text("Meshtastic rádió közvetlenül, a Meshtastic app nélkül – túrán és mentésben is. A rádió a csapatod " +
                "csatornájára (a csapat nevén; mentésben a közös DirtPing SAR csatornára) áll (SF9, CR 4/8, 250 kHz, 7 ugrás, " +
                "duty cycle korlát nélkül) – net nélkül is. A pozíciód, üzeneteid és az SOS (mentésben) mindig a rádión is mennek; " +
                "ha van neted, a telefonod átjáró a rádió és a szerver között.", style = MaterialTheme.typography.bodySmall)
        } else {
            Text("Egy második rádió a másik sávon (pl. 433 MHz): a telefon mindkettőn küld és fogad, és átjátszik a kettő között – " +
                "így a 868-as és a 433-as rádiósok is hallják egymást.", style = MaterialTheme.typography.bodySmall)
        }
        // Ennek a rádiónak a sávja
        bandPick
        // Setting radio.band does not trigger recomposition, so bumping bandPick, which is read
        // just above, makes the section redraw with the new band highlighted.
        BandPicker(currentBand = radio.band, onPick = { b -> radio.band = b; bandPick++ })
        if (!granted) {
            Button(onClick = { onStartScan(radio) }, modifier = Modifier.fillMaxWidth()) { Text("Bluetooth engedély kérése") }
        } else {
            OutlinedButton(onClick = { onStartScan(radio) }, modifier = Modifier.fillMaxWidth(), enabled = !st.scanning) {
                Text(if (st.scanning) "🔍 Keresés…" else "🔍 Rádiók keresése")
            }
            // Ne kínáljuk fel azt a készüléket, amit a másik rádió már foglal.
            val taken = bridge.radio.radios.filter { it !== radio }.mapNotNull { it.state.value.address }.toSet()
            devices.filter { it.address !in taken }.forEach { d ->
                Row(Modifier.fillMaxWidth().clickable {
                    // Auto-configuration is switched on before connect, so a device picked from
                    // the list gets set up once it is ready.
                    bridge.setAutoConfigure(true)
                    radio.connect(d.address, d.name)
                }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("📻 ${d.name}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("${d.rssi} dBm", style = MaterialTheme.typography.bodySmall)
                }
                HorizontalDivider()
            }
            if (!st.scanning && devices.isEmpty()) {
                Text("Kapcsold be a rádiót, és tartsd a telefon közelében. Első kapcsolódáskor a telefon párosítást kér: " +
                    "a PIN a rádió kijelzőjén látszik (kijelző nélkül: 123456).", style = MaterialTheme.typography.bodySmall)
            }
            // A remembered address allows reconnecting without scanning. The label falls back to
            // the address when the device name is blank.
            if (st.address != null) {
                TextButton(onClick = { radio.resume() }) { Text("Újrakapcsolódás: ${st.deviceName.ifBlank { st.address ?: "" }}") }
            }
        }
    } else {
        // Csatlakozva vagy kapcsolódás közben
        Text("📻 ${st.deviceName.ifBlank { "Meshtastic" }}", fontWeight = FontWeight.Bold)
        // Order matters: connecting is checked before ready, so a radio still pairing never shows
        // the settings-reading message.
        Text(
            when {
                st.connecting -> "⏳ Kapcsolódás… (első alkalommal fogadd el a párosítást)"
                !st.ready -> "⏳ Beállítások beolvasása…"
                else -> "Node: !%08x · %d rádió a hálózatban".format(st.myNode, st.nodes)
            }
        )
        st.lora?.let { lora ->
            val sfText = if (lora.usePreset) "gyári előbeállítás" else "SF${lora.spreadFactor}, CR 4/${lora.codingRate}, ${lora.bandwidth} kHz"
            // Unknown region codes fall back to the numeric code instead of a label.
            Text("Régió: ${REGION_NAMES[lora.region] ?: lora.region} · $sfText" +
                (if (lora.overrideDutyCycle) " · duty cycle: ki" else ""), style = MaterialTheme.typography.bodySmall)
        }
        st.channelName?.let { Text("Csatorna: ${it.ifBlank { "(alapértelmezett)" }}", style = MaterialTheme.typography.bodySmall) }
        // Ezen a rádión hallott csomagok, és az ide átjátszottak száma.
        val air by bridge.air.collectAsStateWithLifecycle()
        // Air statistics are keyed by radio slot, so each section shows only its own radio's
        // counts.
        air[radio.slot]?.let { a ->
            Text(
                "📊 Ezen a rádión hallott: ${a.heard}" +
                    (if (a.relayedIn > 0 || bridge.radio.bridging()) " · ide átjátszva: ${a.relayedIn}" else ""),
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (st.ready) {
            if (onChannel) {
                // The local named bridging holds whether the phone is online, which decides if it
                // acts as a gateway.
                val bridging = bridge.online()
                Text("✔ A(z) „$channelName” csatornán" + (if (bridging) " – átjáró (van net)" else " – net nélkül, csak rádión"),
                    fontWeight = FontWeight.Bold)
            } else {
                Text("⚠ Nem a(z) „$channelName” csatornán", fontWeight = FontWeight.Bold)
            }
            // Sáv-választó; beállítás gomb, ha a csatorna vagy a sáv még nem a kívánt.
            bandPick
            val wantBand = radio.band
            BandPicker(currentBand = wantBand, onPick = { b -> radio.band = b; bandPick++ })
            val lora = st.lora
            // A missing LoRa config counts as not in the wanted band, so the configure button is
            // still offered.
            val inWantedBand = lora != null && lora.region == wantBand
            // The setup block is hidden only when the channel and the region both already match.
            if (!(onChannel && inWantedBand)) {
                Text("Beállítás: „$channelName” csatorna (titkosítva), ${REGION_NAMES[wantBand]}, SF9, CR 4/8, 250 kHz, " +
                    "7 ugrás, duty cycle korlát kikapcsolva (életmentés – a felelősség az üzemeltetőé). A rádió utána újraindul.",
                    style = MaterialTheme.typography.bodySmall)
                // configuring disables the button during the call. RadioConfigure gets the state so
                // it can clear the flag itself.
                Button(
                    onClick = {
                        configuring = true
                        scope.launch { RadioConfigure(bridge, configuringState).run() }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !configuring
                ) { Text(if (onChannel) "⚙ Átállítás: ${REGION_NAMES[wantBand]}" else "⚙ Beállítás: „$channelName” csatorna") }
            }
        }
        st.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Available in both the connecting and the connected state, so a stuck pairing can be
        // abandoned.
        OutlinedButton(onClick = { radio.forget() }, modifier = Modifier.fillMaxWidth()) { Text("Rádió elfelejtése") }
    }
    // The connected or connecting branch shows the error itself, so here it is shown only in the
    // scan view, and never twice.
    if (!st.connected && !st.connecting) st.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

// Csak a 868 és a 433 MHz-es sáv választható.
@Composable
private fun BandPicker(currentBand: Int, onPick: (Int) -> Unit) {
    Text("Frekvenciasáv", style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Region codes 3 and 16 are the same values REGION_NAMES labels as EU 868 and MY 433.
        for ((id, label) in listOf(3 to "868 MHz (alap)", 16 to "433 MHz (MY_433)")) {
            if (currentBand == id) {
                // The selected band is drawn as a filled button with an empty click handler, so
                // pressing it again changes nothing.
                Button(onClick = { }) { Text(label, maxLines = 1) }
            } else {
                OutlinedButton(onClick = { onPick(id) }) { Text(label, maxLines = 1) }
            }
        }
    }
    Text("A DirtPing hálózat 868 MHz-en megy: a 433 MHz-es rádiók a 868-asokat nem hallják. 433 MHz-et csak akkor válassz, " +
        "ha a rádiód csak arra készült (a rádión vagy a dobozán lévő felirat szerint).", style = MaterialTheme.typography.bodySmall)
}

/** Szerver és rádiós pozíciók egyesítése a térképre: azonos userId esetén a frissebb helyadat nyer. */
fun mergeMeshRiders(server: List<RiderLocation>, mesh: List<RiderLocation>): List<RiderLocation> {
    // With no radio data the server list is returned as is, including any duplicate userIds it
    // holds.
    if (mesh.isEmpty()) return server
    // associateBy keeps the last server entry per userId and preserves insertion order, so server
    // riders keep their order and radio-only riders are appended.
    val byId = server.associateBy { it.userId }.toMutableMap()
    for (m in mesh) {
        val s = byId[m.userId]
        // Ha a rádiós adat frissebb, a helye és ideje felülírja a szerverét.
        if (s == null || s.updatedAt < m.updatedAt) {
            // Example: server rider 5 at time 100 and a radio fix at 200 give rider 5 with the
            // radio's lat, lng and time 200 but its other fields from the server. On equal times
            // the server entry stays.
            byId[m.userId] = s?.copy(lat = m.lat, lng = m.lng, updatedAt = m.updatedAt) ?: m
        }
    }
    return byId.values.toList()
}

/**
 * Fifteen minutes in milliseconds; radio receptions older than this are ignored.
 */
private const val MESH_SEEN_WINDOW = 15 * 60_000L

/** Egy felhasználó rádiós elérhetősége szövegként; null, ha nincs friss vétel és ismert útvonal sem. */
@Composable
fun meshReach(userId: Long): String? {
    val bridge = LocalContext.current.mesh
    val heard by bridge.heardBy.collectAsStateWithLifecycle()
    val paths by bridge.paths.collectAsStateWithLifecycle()
    return meshReachText(userId, heard, paths)
}

/** Elérhetőségi sorok: a saját rádión hallva, illetve egy átjáró telefonján át. */
fun meshReachText(userId: Long, heard: Map<Long, MeshBridge.Heard>, paths: List<MeshPath>): String? {
    val now = System.currentTimeMillis()
    val parts = mutableListOf<String>()
    // A reception is used only if it is younger than the window. Minutes are rounded down by
    // integer division, so 90 seconds ago shows as 1 minute and under 60 seconds shows as now.
    heard[userId]?.takeIf { now - it.at < MESH_SEEN_WINDOW }?.let { h ->
        val mins = (now - h.at) / 60_000
        parts += listOfNotNull("📻 hallom a rádiómon", hopsText(h.hops), h.rssi?.let { "$it dBm" }, if (mins == 0L) "most" else "$mins perce")
            .joinToString(" · ")
    }
    // Only the first path listed for the user is described.
    paths.firstOrNull { it.userId == userId }?.let { p ->
        val who = (p.gatewayName.ifBlank { "egy átjáró" }) + " telefonján át"
        val line = listOfNotNull(who, hopsText(p.hops), p.rssi?.let { "$it dBm" }, formatAgo(p.heardAt)).joinToString(" · ")
        // A radio-only path is shown as reachable solely by radio; otherwise the user is online
        // and the radio path is given as extra.
        parts += if (p.meshOnly) "📻 csak rádión: $line" else "📶 neten (rádión is: $line)"
    }
    // Null when neither a fresh reception nor a path exists, which callers use to hide the reach
    // text.
    return parts.takeIf { it.isNotEmpty() }?.joinToString("\n")
}

/**
 * Null hops drop the part from the joined line; zero means heard directly.
 */
private fun hopsText(hops: Int?): String? = if (hops == null) null
else if (hops == 0) "közvetlenül" else "$hops ugrással"

/** A rádión hallott vagy átjárón át elért társak listája. */
@Composable
private fun MeshReachList(bridge: MeshBridge) {
    val heard by bridge.heardBy.collectAsStateWithLifecycle()
    val paths by bridge.paths.collectAsStateWithLifecycle()
    // The map on the right of the plus wins, so names from peopleNames replace path-reported names
    // for the same id.
    val names = paths.associate { it.userId to it.userName } + bridge.peopleNames()
    val now = System.currentTimeMillis()
    val recent = heard.filterValues { now - it.at < MESH_SEEN_WINDOW }
    // Freshly heard ids come first, then path-only ids, with duplicates removed.
    val ids = (recent.keys + paths.map { it.userId }).distinct()
    if (ids.isEmpty()) return
    Text("📡 Elérhetőség a rádión", style = MaterialTheme.typography.titleSmall)
    ids.forEach { id ->
        val text = meshReachText(id, heard, paths) ?: return@forEach
        // Users without a known name are shown by their numeric id.
        Text("${names[id] ?: "#$id"}\n$text", style = MaterialTheme.typography.bodySmall)
    }
}
