package hu.dorretro.ridershare.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.mesh
import kotlinx.coroutines.delay

/**
 * The status strip. Ordinary users see a red "no internet" notice while offline and nothing
 * otherwise. A SAR user in a SAR group instead always gets the link status line from
 * [SarLinkBanner].
 */
@Composable
fun OfflineBanner(
    repo: RiderRepository,
    modifier: Modifier = Modifier,
    bottomInset: Boolean = false,
) {
    val offline by repo.offlineMode.collectAsStateWithLifecycle()
    val user by repo.user.collectAsStateWithLifecycle()
    val group by repo.selectedGroup.collectAsStateWithLifecycle()

    // Both the user and the selected group must be SAR. A null user or group falls through to the
    // ordinary banner.
    val sar = user?.sar == true && group?.isSar == true
    if (sar) {
        SarLinkBanner(repo, offline, modifier, bottomInset)
        return
    }

    // Online ordinary users get no strip at all.
    if (!offline) return

    val base = modifier
        .fillMaxWidth()
        .background(Color(0xFFB3261E))
    Text(
        "📴 Nincs internet – a telefonon mentett túrákkal megy",
        modifier = if (bottomInset) base.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)
                   else base.padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The SAR link status line: whether any channel (internet or LoRa radio) is available, whether
 * the dispatcher is live and whether it hears us. Re-evaluated every 20 s while composed.
 */
@Composable
private fun SarLinkBanner(repo: RiderRepository, offline: Boolean, modifier: Modifier, bottomInset: Boolean) {
    val app = LocalContext.current
    val radioState by app.mesh.radio.state.collectAsStateWithLifecycle()
    val link by repo.sarLink.collectAsStateWithLifecycle()
    // Tick so an old stamp decays to "X min ago" on its own.
    val now by produceState(System.currentTimeMillis()) {
        // produceState cancels this loop when the banner leaves composition.
        while (true) { delay(20_000); value = System.currentTimeMillis() }
    }
    val fresh = 600_000L // 10 min: within this the dispatcher counts as live

    // False when there is no link or no dispatcher stamp. A stamp 9 min old gives 540 000 ≤ 600
    // 000, so live. Exactly 10 min still counts as live.
    val dispatcherOk = link?.dispatcherAt?.let { now - it <= fresh } ?: false
    // Branch order matters. The offline cases come before the null-link check, so an offline SAR
    // user always sees a banner even before any link status has arrived.
    val (bg, lines) = when {
        // No internet and no radio: no communication channel at all.
        offline && !radioState.ready -> Color(0xFFB3261E) to listOf(
            "⛔ Nincs semmilyen kommunikációs csatorna!",
            "Nincs internet, és a LoRa rádió sincs csatlakoztatva (📻 Rádió menü)",
        )
        // Offline but radio is up: show whether a recent link status arrived over LoRa and
        // whether the dispatcher is live and hears us.
        offline -> {
            val heard = link?.meAt
            val heardState = when {
                // link!! is only reached when via equals "lora", which needs a non-null link.
                // Radio status older than 12 min counts as no feedback, a little longer than the
                // 10 min liveness window.
                link?.via != "lora" || now - (link!!.receivedAt) > 12 * 60_000L ->
                    "⚠ Még nincs visszajelzés az irányítótól (nincs netes átjáró a rádiós hálóban?)"
                !dispatcherOk ->
                    "⚠ Az irányító " + (link?.dispatcherAt?.let { ago(now, it) + " nem aktív" } ?: "nem aktív")
                heard == null -> "⚠ Az irányító még nem hallott minket"
                now - heard > fresh -> "⚠ Az irányító nem hall minket (utoljára ${ago(now, heard)})"
                else -> "📡 Az irányító vesz minket (rádión, ${ago(now, heard)})"
            }
            Color(0xFFE65100) to listOf("📻 Nincs internet, LoRa rádiót használunk", heardState)
        }
        // Online with no link status yet, the banner draws nothing.
        link == null -> return // nothing known about the link yet
        dispatcherOk -> Color(0xFF1B5E20) to listOf("📡 Az irányító vesz minket")
        else -> {
            val seen = link?.dispatcherAt?.let { ago(now, it) + " nem aktív" } ?: "nem aktív"
            Color(0xFFE65100) to listOf("⚠ Az irányító " + seen)
        }
    }

    val base = modifier.fillMaxWidth().background(bg)
    val styled = if (bottomInset) base.navigationBarsPadding() else base
    // A single line stays a compact strip; two-line notices get a little more vertical padding.
    val vPad = if (lines.size > 1) 6.dp else 3.dp
    Column(
        modifier = styled.padding(horizontal = 16.dp, vertical = vPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        lines.forEachIndexed { i, line ->
            Text(
                line,
                color = Color.White,
                fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                style = if (i == 0) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Relative age of a millisecond timestamp in whole minutes ("most" when under a minute). */
private fun ago(now: Long, t: Long): String {
    // Integer division truncates, so 150 000 ms gives 2 ("2 perce"). A stamp ahead of the clock
    // clamps to 0 and reads "most".
    val mins = ((now - t) / 60_000).coerceAtLeast(0)
    return if (mins == 0L) "most" else "$mins perce"
}
