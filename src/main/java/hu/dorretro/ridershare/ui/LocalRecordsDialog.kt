/*
 * Turns ride and tour record data into Hungarian-formatted text, map marks and a leaderboard
 * dialog. The formatting helpers feed both rideHighlights, which maps a RideStats into
 * MapHighlight cards, and the dialog rows. LocalRecordsDialog keeps the selected kind and a reload
 * counter as state, and an effect keyed on both refetches the board whenever either changes.
 * TourRecordsCard fetches a tour's summary once per tourId. It opens the same dialog with a loader
 * bound to that tour.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.LocalRecords
import hu.dorretro.ridershare.data.RecordRow
import hu.dorretro.ridershare.data.RideStats
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * All number formatting goes through this locale, so decimals use a comma, e.g. 1.5 prints as
 * "1,5".
 */
private val HU = Locale("hu", "HU")

// Kind -> chip label; value is stored canonically (m / g). [kinds] scopes the chips;
// null = show all four.
private val RECORD_KINDS = listOf(
    "jumpHeight" to "🦘 Magasság",
    "jumpLength" to "📏 Hossz",
    "brake" to "🛑 Fékezés",
    "lateral" to "↪️ Kanyar",
)

/**
 * Height gets one decimal, length is rounded to whole metres with a tilde, and any other kind
 * (brake, lateral) gets two decimals in g. For example, 2.34 gives "2,3 m", 12.6 gives "~13 m" and
 * 0.456 gives "0,46 g".
 */
private fun recordValue(kind: String, r: RecordRow): String =
    if (kind == "jumpHeight") "%.1f m".format(HU, r.value)
    else if (kind == "jumpLength") "~${Math.round(r.value)} m"
    else "%.2f g".format(HU, r.value)

// One string for a jump: height + length + hang time + entry speed; missing parts
// (and non-positive length / speed) are left out.
fun jumpText(heightM: Double?, lengthM: Double?, airS: Double?, speedKmh: Double?): String =
    buildList {
        // Height and airtime only need to be present; zero or negative values still print.
        heightM?.let { add("%.1f m magas".format(HU, it)) }
        // Length must be positive to appear, so jumpText(1.23, 0.0, 0.5, 36.4) gives "1,2 m magas
        // · 0,50 s · 36 km/h".
        if (lengthM != null && lengthM > 0) add("~${Math.round(lengthM)} m hosszú")
        airS?.let { add("%.2f s".format(HU, it)) }
        if (speedKmh != null && speedKmh > 0) add("${Math.round(speedKmh)} km/h")
    }.joinToString(" · ")

// The ride's own records as map cards: every jump's spot plus the ride maxima located via
// [RideStats.where] (a max key -> [lat, lng] map). The per-jump marks come from [RideStats.jumpList].
fun rideHighlights(s: RideStats?): List<MapHighlight> {
    // With no stats there is nothing to mark, so the map gets an empty list.
    if (s == null) return emptyList()
    val out = mutableListOf<MapHighlight>()

    // Every detected jump as its own mark. Prefer the measured height; when missing,
    // estimate it from airtime (h = g·t²/8).
    for (j in s.jumpList ?: emptyList()) {
        // For example, 1.0 s of air estimates 9.81/8 ≈ 1.23 m, shown as "1,2 m". The speed
        // fallback multiplies j.speed by 3.6, the m/s to km/h factor.
        val h = j.heightM ?: (j.air * 9.81 * j.air / 8)
        out.add(
            MapHighlight(
                j.lat, j.lng, "🦘", "%.1f m".format(HU, h),
                "🦘 Ugrás: ${jumpText(h, j.lengthM, j.air, j.speedKmh ?: j.speed?.times(3.6))}",
            )
        )
    }

    // Plus the best-of maxima; a non-positive value means the metric is absent → skipped.
    val w = s.where ?: emptyMap()
    // Speed is truncated rather than rounded, so 87.9 shows as "87 km/h". The G values keep two
    // decimals.
    val speed = s.maxSpeedKmh?.takeIf { it > 0 }?.let { "${it.toInt()} km/h" }
    val accel = s.maxAccelG?.takeIf { it > 0 }?.let { "%.2f g".format(HU, it) }
    val brake = s.maxBrakeG?.takeIf { it > 0 }?.let { "%.2f g".format(HU, it) }
    val lat = s.maxLateralG?.takeIf { it > 0 }?.let { "%.2f g".format(HU, it) }
    // Each key must match an entry in the where map. The pair carries the formatted value (or
    // null) and its card label.
    for ((key, icon, m) in listOf(
        Triple("maxSpeed", "⚡", speed to "Legnagyobb sebesség"),
        Triple("maxAccel", "🚀", accel to "Legnagyobb gyorsítás"),
        Triple("maxBrake", "🛑", brake to "Legnagyobb fékezés"),
        Triple("maxLateral", "↪️", lat to "Legnagyobb kanyar-G"),
    )) {
        // A metric needs both a value and a location. A maximum with no stored point is dropped
        // even when its value is positive.
        val value = m.first ?: continue
        val pt = w[key] ?: continue
        // Points need at least two coordinates, read as lat then lng, the same order the jump
        // marks use.
        if (pt.size < 2) continue
        out.add(MapHighlight(pt[0], pt[1], icon, value, "${m.second}: $value"))
    }
    // Jump marks come first in jumpList order, then the maxima in the fixed order speed,
    // acceleration, braking, lateral.
    return out
}

/**
 * Shows an area leaderboard, or any board supplied through load, with one chip per record kind. It
 * also has a switch for whether the viewer appears on public boards.
 */
@Composable
fun LocalRecordsDialog(
    repo: RiderRepository,
    lat: Double,
    lng: Double,
    radius: Int,
    title: String,
    kinds: List<String>? = null,
    onProfile: ((Long) -> Unit)?,
    onPlace: ((Double, Double) -> Unit)?,
    onDismiss: () -> Unit,
    /** Override the fetch (e.g. a tour's own board via api.tourRecords); defaults to the area board. */
    load: (suspend (String) -> LocalRecords)? = null,
    /** Scope shown in the footer line; null derives from [radius]. Tour boards pass "a túra mentén". */
    place: String? = null,
) {
    // Chip order follows RECORD_KINDS, not the order of kinds. kinds must contain at least one of
    // the four keys, because the next line reads the first chip.
    val shown = RECORD_KINDS.filter { kinds == null || it.first in kinds }
    // Only the selected kind survives configuration changes. The fetched data is plain remember
    // state, so it is loaded again.
    var kind by rememberSaveable { mutableStateOf(shown.first().first) }
    var data by remember { mutableStateOf<LocalRecords?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Changing the kind or the reload counter cancels the running fetch and starts a new one.
    // Clearing data and error first makes the spinner show while it loads.
    LaunchedEffect(kind, reload.intValue) {
        data = null; error = null
        // A custom loader fully replaces repo.records, so lat, lng and radius only matter when
        // load is null.
        try { data = load?.invoke(kind) ?: repo.records(lat, lng, radius, kind) }
        catch (t: Throwable) { error = t.message ?: "Nem sikerült betölteni" }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for ((k, lbl) in shown) {
                        FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(lbl, maxLines = 1) })
                    }
                }
                when {
                    // An error wins over any data. The branches below assume data is non-null once
                    // the spinner case is passed.
                    error != null ->
                        Text(error!!, color = MaterialTheme.colorScheme.error)
                    data == null ->
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    // The empty-board text differs between the two jump kinds and the G-force
                    // kinds.
                    data!!.top.isEmpty() ->
                        Text(
                            if (kind.startsWith("jump")) "Itt még senki nem ugratott az appal."
                            else "A környéken még nincs mért érték.",
                            Modifier.padding(vertical = 16.dp),
                        )
                    else -> {
                        // The viewer's own row rides along so it always carries a real rank;
                        // a public entry of theirs (it shows on top already) isn't doubled.
                        val rows = data!!.let { d ->
                            val me = d.me
                            // The viewer's row is appended last, after the top list. For example,
                            // a top 10 without them plus their own row gives 11 rows. This also
                            // keeps user ids unique, which the LazyColumn keys require.
                            if (me == null || d.top.any { it.me }) d.top else d.top + me
                        }
                        LazyColumn(
                            Modifier.heightIn(max = 380.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            items(rows, key = { it.user.id }) { row ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = onProfile != null) { onProfile?.invoke(row.user.id) },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        row.user.name,
                                        Modifier.weight(1f),
                                        fontWeight = if (row.me) FontWeight.SemiBold else null,
                                        maxLines = 1,
                                    )
                                    // The value is formatted for the currently selected kind.
                                    Text(recordValue(kind, row))
                                }
                            }
                        }
                    }
                }
                val loaded = data
                Text(
                    buildString {
                        // Without an explicit place, a radius of 100 or less counts as a single
                        // spot. Larger radii are shown in whole kilometres by integer division,
                        // e.g. 2500 gives "2 km-en belül".
                        append("🧪 Béta · ").append(
                            place ?: if (radius <= 100) "ezen az ugratón"
                                     else "${radius / 1000} km-en belül"
                        )
                        append(", az elmúlt egy évben · a telefon méréséből (a magasság a légidőből becsült). ")
                        append("A privát zónáidban mért érték nem kerül fel.")
                        // The opt-out note only appears once a board has loaded and reports the
                        // viewer as off the board.
                        if (loaded != null && !loaded.onBoard)
                            append(" Te most nem szerepelsz a ranglistán: a saját helyezésedet csak te látod.")
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Szerepelek a helyi ranglistán (a becenevemmel)",
                        Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
                    )
                    // While loading, the switch shows on but is disabled. A toggle runs
                    // reloadLeaderboard in the dialog's scope and passes it the reload counter
                    // that the fetch effect is keyed on.
                    Switch(
                        checked = loaded == null || loaded.onBoard,
                        onCheckedChange = { on -> scope.launch { reloadLeaderboard(repo, on, reload) } },
                        enabled = loaded != null,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Bezárás") } },
    )
}

// A tour's own records for its Summary screen: a one-line summary (🦘 spots · jumps ·
// best height, riders), expanding into the riders' boards scoped to this tour.
@Composable
fun TourRecordsCard(
    tourId: Long,
    tourName: String,
    modifier: Modifier = Modifier,
    onProfile: ((Long) -> Unit)? = null,
) {
    // The repository comes from the Context, so the card needs no repository argument.
    val repo = LocalContext.current.repository
    // Both states are keyed on tourId, so switching tours clears the old summary and closes the
    // dialog.
    var data by remember(tourId) { mutableStateOf<LocalRecords?>(null) }
    var open by remember(tourId) { mutableStateOf(false) }
    LaunchedEffect(tourId) {
        // The summary is read from the jumpHeight board. Any failure becomes null, and the card
        // then renders nothing.
        data = runCatching { repo.api.tourRecords(tourId, "jumpHeight") }.getOrNull()
    }
    // Without a board or a summary, the composable exits early and draws nothing.
    val d = data ?: return
    val s = d.summary ?: return
    val parts = buildList {
        // Jump facts appear only when the tour has at least one jump. Braking and cornering maxima
        // are added independently of this.
        if (s.jumps > 0) {
            add("🦘 ${s.spots} ugrató")
            add("${s.jumps} ugrás")
            s.bestHeightM?.let { add("legjobb %.1f m magas".format(HU, it)) }
            s.bestLengthM?.takeIf { it > 0 }?.let { add("~${Math.round(it)} m hosszú") }
        }
        s.bestBrakeG?.let { add("fékezés %.2f g".format(HU, it)) }
        s.bestLateralG?.let { add("kanyar %.2f g".format(HU, it)) }
    }
    // If there are no jumps and no G maxima, the card stays hidden even when riders were counted.
    if (parts.isEmpty()) return
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("🏆 A túra csúcsai (Béta)", fontWeight = FontWeight.SemiBold)
        // The rider count is always the last part, and each part goes through tr before joining.
        Text(
            (parts + "${s.riders} motoros").joinToString(" · ") { tr(it) },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = { open = true }) { Text("A motorosok ranglistája ›") }
    }
    if (open) {
        // Because load is given, repo.records is never called, and because place is given, the
        // footer ignores radius. The 0.0, 0.0 and 40 arguments therefore reach neither path.
        // Opening a profile first closes the dialog, then calls the caller's callback.
        LocalRecordsDialog(
            repo,
            0.0,
            0.0,
            40,
            "🏆 $tourName – ranglista",
            onProfile = onProfile?.let { cb -> { id: Long -> open = false; cb(id) } },
            onPlace = null,
            onDismiss = { open = false },
            load = { k -> repo.api.tourRecords(tourId, k) },
            place = "a túra mentén",
        )
    }
}
