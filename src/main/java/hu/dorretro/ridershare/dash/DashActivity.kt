package hu.dorretro.ridershare.dash

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.RiderShareTheme

/** "Motor kijelző": pairing, connecting and stopping the dash link, and what it is doing. */
class DashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RiderShareTheme { Surface(Modifier.fillMaxSize()) { DashScreen() } } }
    }

    @Composable
    private fun DashScreen() {
        val store = remember { DashStore(this) }
        val status by DashService.status.collectAsState()
        var pairing by remember { mutableStateOf(store.pairing) }
        var mode by remember { mutableStateOf(store.mode) }
        var transport by remember { mutableStateOf(store.transport) }
        var auto by remember { mutableStateOf(DashAuto.enabled(this)) }
        var ssid by remember { mutableStateOf(pairing?.ssid.orEmpty()) }
        var password by remember { mutableStateOf(pairing?.password.orEmpty()) }
        var note by remember { mutableStateOf<String?>(null) }
        fun pair(p: DashPairing) { store.pairing = p; pairing = p; ssid = p.ssid; password = p.password; note = null }
        val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val text = uri?.let { DashQrImage.decode(this, it) }
            DashPairing.fromJson(text)?.let(::pair) ?: run { if (uri != null) note = "Nem ismerem fel a QR-kódot" }
        }
        val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.data != null) DashService.start(this, r.resultCode, r.data) else note = "A tükrözéshez engedély kell"
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(tr("🏍 Motor kijelző"), style = MaterialTheme.typography.headlineSmall)
            Text(pairing?.let { tr("Párosítva: ${it.label} (${it.kindLabel})") + (it.modelGuess?.let { m -> " · $m" } ?: "") } ?: tr("Nincs párosítva"))
            OutlinedButton(onClick = { photo.launch("image/*") }) { Text(tr("🖼 QR-kód fényképről")) }
            OutlinedTextField(ssid, { ssid = it }, label = { Text(tr("Wi-Fi név")) }, singleLine = true)
            OutlinedTextField(password, { password = it }, label = { Text(tr("Jelszó")) }, singleLine = true)
            OutlinedButton(onClick = { pair(DashPairing(ssid.trim(), password, source = "manual")) }, enabled = ssid.isNotBlank()) { Text(tr("Mentés")) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DashMode.entries.forEach { m -> FilterChip(mode == m, { mode = m; store.mode = m }, label = { Text(tr(m.label)) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TransportChoice.entries.forEach { t -> FilterChip(transport == t, { transport = t; store.transport = t }, label = { Text(tr(t.label)) }) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Automatikus csatlakozás"), Modifier.weight(1f))
                Switch(auto, { auto = it; DashAuto.setEnabled(this@DashActivity, it) })
            }
            if (!status.running) Button(onClick = {
                if (mode == DashMode.MIRROR) consent.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
                else if (!DashService.start(this@DashActivity)) note = "A kapcsolat nem indítható"
            }, enabled = pairing != null) { Text(tr("Csatlakozás")) }
            else Button(onClick = { DashService.stop(this@DashActivity) }) { Text(tr("Leállítás")) }
            listOfNotNull(
                status.wifi.takeIf { it.isNotBlank() }?.let { "📶 $it" },
                "🔗 ${status.linkState}" + status.link.takeIf { it.isNotBlank() }?.let { " – $it" }.orEmpty(),
                if (status.streaming) "🎥 ${status.width}×${status.height} · ${status.bitrate / 1000} kbit/s" + (status.profile?.let { " · $it" } ?: "") else null,
                status.error?.let { "⚠ $it" }, note,
            ).forEach { Text(tr(it)) }
            if (status.rival) OutlinedButton(onClick = {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${DashService.OFFICIAL_APP}")))
            }) { Text(tr("A gyári app foglalja a kijelzőt – leállítás")) }
            OutlinedButton(onClick = {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, DashLog.text()), tr("Napló")))
            }) { Text(tr("📋 Napló megosztása")) }
        }
    }

    companion object {
        /** The dash link needs Android 10 (Wi-Fi network specifiers, Wi-Fi Direct by name). */
        val supported: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}
