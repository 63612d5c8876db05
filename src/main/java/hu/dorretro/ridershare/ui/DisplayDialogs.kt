/*
 * Two Compose dialogs are defined here. DisplayDialog never changes the DisplaySettings it
 * receives. Each control builds a copy with one field changed and passes it to onChange, so the
 * caller must store that copy and recompose before the control visibly moves. MapDiagnosticsDialog
 * builds a read-only text report from the osmdroid Configuration singleton, the offline map files
 * and the active network. Its button runs testTiles on the IO dispatcher and shows the returned
 * text below the report.
 */
package hu.dorretro.ridershare.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.DisplaySettings
import hu.dorretro.ridershare.map.OfflineMaps
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.config.Configuration

// Két dialógus:
//  - DisplayDialog: a képernyőtükrözéses "kijelző mód" beállításai (kapcsolók, csúszkák),
//  - MapDiagnosticsDialog: térkép-hibakeresés (hálózat, gyorsítótár, User-Agent, csempe-letöltési próba).

// ─── Kijelző (CFMOTO RIDE) optimalizálás ─────────────────────────────────────
//
// Állítható paraméterek a "kijelző mód"-hoz: teljes képernyő + fekvő tájolás +
// ébren tartás + állítható UI-méret + állítható alsó/felső/bal/jobb margók.

@Composable
fun DisplayDialog(settings: DisplaySettings, onChange: (DisplaySettings) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kijelző optimalizálás") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "Képernyőtükrözéshez (pl. CFMOTO RIDE): teljes képernyő, fekvő tájolás, ébren tartott kijelző, " +
                        "nagyobb gombok, és margók, hogy a műszerfal saját kijelzései ne takarjanak.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Every switch copies from the settings of the current composition. Two changes
                // that arrive before the caller recomposes would each start from the same old
                // value, and the later one would drop the earlier.
                SwitchRow("Kijelző mód", settings.enabled) { onChange(settings.copy(enabled = it)) }
                SwitchRow("Fekvő tájolás", settings.landscape) { onChange(settings.copy(landscape = it)) }
                SwitchRow("Kijelző ébren tartása", settings.keepScreenOn) { onChange(settings.copy(keepScreenOn = it)) }
                HorizontalDivider()
                // Multiplying by ten, truncating with toInt and dividing again keeps one decimal
                // and always rounds down, because the range is positive. For example, 1.37 becomes
                // 13.7, then 13, then 1.3. The label formats with the default locale, so it may
                // show a decimal comma.
                SliderRow("Nagyítás", "%.1f×".format(settings.scale), settings.scale, 0.8f..2.2f) {
                    // egy tizedesjegyre csonkolva
                    onChange(settings.copy(scale = (it * 10f).toInt() / 10f))
                }
                // The slider gives floats, but the margins are stored as whole percent truncated
                // by toInt, so 12.9 is stored as 12. The label shows the stored integer, not the
                // raw thumb position. The top and bottom margins go up to 40 percent, the left and
                // right margins up to 30.
                SliderRow(
                    "Alsó margó", "${settings.bottomPercent}%", settings.bottomPercent.toFloat(), 0f..40f,
                ) { onChange(settings.copy(bottomPercent = it.toInt())) }
                SliderRow(
                    "Felső margó", "${settings.topPercent}%", settings.topPercent.toFloat(), 0f..40f,
                ) { onChange(settings.copy(topPercent = it.toInt())) }
                SliderRow(
                    "Bal margó",
                    "${settings.leftPercent}%",
                    settings.leftPercent.toFloat(),
                    0f..30f,
                ) { onChange(settings.copy(leftPercent = it.toInt())) }
                SliderRow(
                    "Jobb margó",
                    "${settings.rightPercent}%",
                    settings.rightPercent.toFloat(),
                    0f..30f,
                ) { onChange(settings.copy(rightPercent = it.toInt())) }
                Text(
                    "A státusz- és navigációs sáv kijelző módban rejtve van; a szélről behúzva előjön.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Kész") } },
    )
}

/**
 * The label's weight(1f) takes all the spare width, which pushes the switch to the row's right
 * edge. onChange receives the new checked state.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * value is text the caller has already formatted and is shown at the right of the label. The
 * Material3 Slider calls onValueChange on every position change during a drag, so onChange, and
 * with it the caller's onChange, runs many times per drag.
 */
@Composable
private fun SliderRow(
    label: String, value: String, current: Float, range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, modifier = Modifier.weight(1f))
            Text(value)
        }
        Slider(value = current, onValueChange = onChange, valueRange = range)
    }
}

// Térkép-hibakeresés: hálózat, gyorsítótár, User-Agent és csempe-letöltési próba,
// hogy az üres térkép okát rögzíteni lehessen.

@Composable
fun MapDiagnosticsDialog(satellite: Boolean, offlineOnly: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // result and running survive recomposition but reset to empty and false each time the dialog
    // enters composition again.
    var result by remember { mutableStateOf("") }
    var running by remember { mutableStateOf(false) }
    // conf, cache and offlineFiles are not remembered. They are read again, and info is rebuilt,
    // on every recomposition, for example when result changes.
    val conf = Configuration.getInstance()
    val cache = conf.osmdroidTileCache
    val offlineFiles = OfflineMaps.files(context)
    // Remembered, so the network summary is computed once per appearance of the dialog. It does
    // not follow later connectivity changes while the dialog stays open.
    val network = remember {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        if (caps == null) "nincs aktív hálózat" else buildString {
            append(
                when {
                    // Wi-Fi is checked before cellular, so a network that reports both transports
                    // is listed as Wi-Fi. A cellular network that is not validated and is metered
                    // reads "mobilnet, NINCS ellenőrzött internet, forgalomkorlátos".
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobilnet"
                    else -> "egyéb"
                },
            )
            // NET_CAPABILITY_VALIDATED is set by the system only after it has confirmed internet
            // access on that network. A connected but captive or unconfirmed network therefore
            // shows the warning text.
            append(
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    ", van internet"
                } else {
                    ", NINCS ellenőrzött internet"
                },
            )
            if (cm.isActiveNetworkMetered) append(", forgalomkorlátos")
        }
    }
    val info = buildString {
        append("Verzió: 0.2.379 (${"d707974632834471f13ec2cdb253493ef17bce5b".take(7)})").append('\n')
        append(
            "Térképforrás: " + when {
                // Satellite mode takes precedence, so offline files are listed only for the street
                // map. Their names lose the extension and are joined with the default ", "
                // separator.
                satellite -> "műhold (Esri)"
                offlineFiles.isNotEmpty() -> "eredeti OSM-csempék, tartalék: " +
                    offlineFiles.joinToString { it.nameWithoutExtension }
                else -> "eredeti OSM-csempék (a megnézettek a telefonon maradnak)"
            },
        ).append('\n')
        append("Csak letöltött térkép: ${if (offlineOnly) "BE – nem tölt le semmit!" else "ki"}").append('\n')
        append("Gyorsítótár: ${cache.absolutePath}").append('\n')
        // The cache counts as writable only if the directory exists and allows writing.
        // usableSpace is in bytes, and integer division by 1,048,576 gives whole MiB, so
        // 524,288,000 bytes shows as 500 MB.
        append("  írható: ${if (cache.exists() && cache.canWrite()) "igen" else "NEM"} · szabad: ${cache.usableSpace / 1_048_576} MB")
            .append('\n')
        append("User-Agent: ${conf.userAgentValue}").append('\n')
        append("Hálózat: $network")
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Térkép-hibakeresés") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(info, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                // The button is disabled while running, which prevents overlapping tests. The
                // state is set before launch so the placeholder text appears at once.
                OutlinedButton(
                    enabled = !running,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        running = true
                        result = "Próba folyamatban…"
                        scope.launch {
                            // The coroutine belongs to rememberCoroutineScope. If the dialog
                            // leaves composition during the test, the scope is cancelled and these
                            // assignments are skipped after withContext returns.
                            result = withContext(Dispatchers.IO) { testTiles(conf.userAgentValue) }
                            running = false
                        }
                    },
                ) { Text("OSM+műhold csempe letöltési próba") }
                if (result.isNotEmpty()) {
                    Text(result, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                }
                Text(
                    "Ha a térkép üres, készíts erről képernyőképet és küldd el.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Kész") } },
    )
}

// Egy-egy próbacsempe letöltése; soronként a HTTP-kód, a méret és az idő, vagy a hiba.
private fun testTiles(userAgent: String): String {
    // A new client is built for every test with a 10 s connect and 15 s read timeout. The two
    // requests run one after the other, so a full test can take the sum of both waits.
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS).build()
    // Both requests ask for the same tile at zoom 12. OSM paths use zoom/x/y and the ArcGIS tile
    // service uses zoom/row/column, which is why the last two numbers appear in swapped order.
    return listOf(
        "OSM" to "https://tile.openstreetmap.org/12/2275/1434.png",
        "Műhold" to "https://server.arcgisonline.com/" +
            "ArcGIS/rest/services/World_Imagery/MapServer/tile/12/1434/2275",
    ).joinToString("\n") { (name, url) ->
        val started = System.currentTimeMillis()
        // runCatching turns any thrown exception, such as a timeout or a DNS failure, into a line
        // with the exception's simple class name and message. Non-2xx responses are not exceptions
        // and are reported with their HTTP code. The elapsed time includes reading the whole body,
        // a missing body counts as 0 bytes, and use closes the response.
        runCatching {
            client.newCall(
                Request.Builder().url(url).header("User-Agent", userAgent).build(),
            ).execute().use { resp ->
                val bytes = resp.body?.bytes()?.size ?: 0
                "$name: HTTP ${resp.code}, $bytes bájt, " +
                    "${System.currentTimeMillis() - started} ms"
            }
        }.getOrElse { "$name: HIBA – ${it.javaClass.simpleName}: ${it.message}" }
    }
}
