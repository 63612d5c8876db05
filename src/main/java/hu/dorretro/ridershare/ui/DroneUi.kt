/*
 * Builds the drone receiver dialog and the list of drone markers for the map. DroneDialog collects
 * the hub's state flows (scan running, status text, locally heard drones, server-shared drones,
 * proxy feed state) and the repository's own position fix, and turns them into controls and list
 * rows. Starting a scan first checks permissions through hasDronePerms and droneScanPermissions,
 * and asks the user through a launcher when any are missing. rememberDroneMarks merges
 * server-shared and locally heard drones from the last two minutes into one list keyed by drone
 * id, where local readings override server positions.
 */
package hu.dorretro.ridershare.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.car.haversine
import hu.dorretro.ridershare.drone.RemoteId
import hu.dorretro.ridershare.drones
import hu.dorretro.ridershare.repository
import java.time.Instant
import kotlin.math.roundToInt

/** Scan permissions for the running Android version. */
fun droneScanPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From API 31 (S), Bluetooth scan and connect are separate runtime permissions, so they
        // are requested together with fine location. Older versions request fine location only.
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/** Remote-ID vev\u0151 panel: szkennel\u00e9s + a k\u00f6zelben vett dr\u00f3nok list\u00e1ja. */
@Composable
fun DroneDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val hub = context.drones
    // Each collectAsStateWithLifecycle read recomposes the dialog when that flow emits. Collection
    // pauses while the lifecycle is below STARTED.
    val running by hub.running.collectAsStateWithLifecycle()
    val status by hub.status.collectAsStateWithLifecycle()
    val heard by hub.seen.collectAsStateWithLifecycle()
    val shared by hub.server.collectAsStateWithLifecycle()
    val potensicOn by hub.potensic.collectAsStateWithLifecycle()
    val potensicStatus by hub.potensicStatus.collectAsStateWithLifecycle()
    // Local editable state is seeded once from hub.potensicHost. Later changes to the hub value do
    // not reset it. The typed text reaches the hub only when the start button is pressed.
    var host by remember { mutableStateOf(hub.potensicHost) }
    // myFix may be null. In that case the distance part is dropped from every local drone row.
    val myFix by context.repository.myFix.collectAsStateWithLifecycle()
    // The scan starts only if every requested permission was granted. A partial or denied result
    // does nothing, so the start button stays visible.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.all { it }) hub.start()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(stringResource(R.string.drones_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Remote ID vevő: minden új drón (az EU-ban kötelezően) sugározza a helyzetét Bluetooth-on vagy Wi-Fi-n – a telefon márkától függetlenül veszi. A vett drónok a mentés térképére kerülnek, az irányító is látja. A feladatok repülési útvonala (DJI, Litchi, ArduPilot) a mentési konzolról tölthető le.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (running) {
                    OutlinedButton(onClick = { hub.stop() }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.drones_stop))
                    }
                } else {
                    // If the permissions are already held, the scan starts directly. Otherwise the
                    // launcher asks for them, and its callback starts the scan.
                    Button(
                        onClick = {
                            if (hasDronePerms(context)) hub.start()
                            else permissionLauncher.launch(droneScanPermissions())
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.drones_start)) }
                }
                if (status.isNotBlank()) {
                    Text(status, style = MaterialTheme.typography.bodySmall)
                }

                HorizontalDivider()
                Text("🚁 Potensic Atom 2", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Remote ID nélküli Potensic Atom 2: telepítsd a Potensic Proxy appot (github.com/example-dev/potensic-proxy), dugd a távirányítót ebbe a telefonba (a PotensicPro helyett az fut; videó a böngészőben: :9090). A drón élő GPS-e innen a mentésbe kerül. Másik telefonon futó Proxynál annak az IP-jét írd be.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (potensicOn) {
                    OutlinedButton(onClick = { hub.stopPotensic() }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.potensic_stop))
                    }
                } else {
                    // The host field is shown only while the proxy feed is off, so the host cannot
                    // be edited during a connection.
                    OutlinedTextField(
                        value = host,
                        onValueChange = { host = it },
                        label = { Text(stringResource(R.string.potensic_host)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { hub.startPotensic(host) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.potensic_start)) }
                }
                if (potensicStatus.isNotBlank()) {
                    Text(potensicStatus, style = MaterialTheme.typography.bodySmall)
                }

                HorizontalDivider()
                Text(
                    "Itt vett drónok (${heard.size})",
                    style = MaterialTheme.typography.titleSmall,
                )
                if (heard.isEmpty()) {
                    Text(
                        if (running) "Még nincs drón a közelben…" else "–",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Rows are ordered newest first by at, a millisecond timestamp that is also
                // subtracted from System.currentTimeMillis below.
                heard.values.sortedByDescending { it.at }.forEach { d ->
                    Column {
                        Text("🚁 ${d.id}", fontWeight = FontWeight.SemiBold)
                        // listOfNotNull leaves out missing parts: a null type name, altitude,
                        // speed, or distance when there is no own fix. Speed is multiplied by 3.6
                        // for km/h, so 5.0 becomes 18 km/h. Distances under 1000 are shown as
                        // whole metres (850.4 becomes 850 m-re); larger ones are divided into km
                        // with one decimal (2345 becomes 2.3 km-re). Age uses integer division, so
                        // 12 999 ms shows as 12 mp-e.
                        val parts = listOfNotNull(
                            RemoteId.typeName(d.uaType),
                            d.alt?.let { "${it.roundToInt()} m" },
                            d.speed?.let { "${(it * 3.6).roundToInt()} km/h" },
                            myFix?.let { haversine(it.lat, it.lng, d.lat, d.lng) }?.let { dist ->
                                if (dist < 1000) "${dist.roundToInt()} m-re"
                                else "%.1f km-re".format(dist / 1000)
                            },
                            "${d.via} ${d.rssi} dBm",
                            "${(System.currentTimeMillis() - d.at) / 1000} mp-e",
                        ).joinToString(" · ")
                        Text(parts, style = MaterialTheme.typography.bodySmall)
                        // The pilot position line appears only when the reading carries an
                        // operator latitude.
                        d.operatorLat?.let {
                            Text(
                                "🧍 Pilóta: %.5f, %.5f".format(it, d.operatorLng),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // Only server drones whose id is not among the locally heard keys are kept. A
                // drone received both ways is therefore listed once, in the local section above.
                val viaServer = shared.filter { s -> heard.keys.none { it == s.id } }
                if (viaServer.isNotEmpty()) {
                    Text(
                        "A mentés további drónjai (${viaServer.size})",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    viaServer.forEach { d ->
                        val label = d.name.ifBlank { d.id }
                        // A blank model becomes null and is dropped, just as a blank name falls
                        // back to the id for the label.
                        val meta = listOfNotNull(
                            d.model.ifBlank { null },
                            d.alt?.let { "${it.roundToInt()} m" },
                            d.battery?.let { "🔋 $it%" },
                            formatAgo(d.updatedAt),
                        ).joinToString(" · ")
                        Text("🚁 $label · $meta", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

/**
 * Returns true only when every permission in the version-specific list is granted.
 */
private fun hasDronePerms(context: Context): Boolean =
    droneScanPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/** A megjelen\u00edtend\u0151 dr\u00f3nok: a helyi vev\u0151b\u0151l \u00e9s a szerv\u00edzr\u0151l is, utols\u00f3 2 percb\u0151l. */
@Composable
fun rememberDroneMarks(enabled: Boolean): List<DroneMark> {
    // The function returns before any composition local or flow is read, so a disabled caller
    // collects nothing.
    if (!enabled) return emptyList()
    val context = LocalContext.current
    val hub = context.drones
    val heard by hub.seen.collectAsStateWithLifecycle()
    val shared by hub.server.collectAsStateWithLifecycle()
    // The two-minute cutoff is recomputed on each recomposition. Entries older than that are left
    // out of both sources.
    val since = System.currentTimeMillis() - 120_000
    val map = linkedMapOf<String, DroneMark>()
    // updatedAt is parsed as an ISO-8601 instant. A string that fails to parse counts as stale and
    // is dropped, because runCatching turns the exception into false.
    shared.filter { d -> runCatching { Instant.parse(d.updatedAt).toEpochMilli() >= since }.getOrDefault(false) }
        .forEach { d ->
            map[d.id] = DroneMark(
                d.id,
                d.name.ifBlank { d.id },
                d.lat,
                d.lng,
                d.heading,
                d.alt,
            )
        }
    // Local readings are applied after the server ones, so for a shared id they replace the server
    // position, heading and altitude. The label keeps the server name when one exists. A replaced
    // key keeps its place in the linked map, and local-only ids are appended at the end.
    heard.values.filter { it.at >= since }.forEach { d ->
        val label = map[d.id]?.name ?: d.id
        map[d.id] = DroneMark(d.id, label, d.lat, d.lng, d.heading, d.alt)
    }
    return map.values.toList()
}
