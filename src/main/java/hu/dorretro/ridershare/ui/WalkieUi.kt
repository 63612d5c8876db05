/*
 * Builds the push-to-talk user interface for one operation: a hold-to-talk button, a recipient
 * chip, a row that combines the two, a status banner and a dialog of saved voice clips. Every
 * piece reads shared walkie state from context.walkie and offline or SAR information from
 * context.repository, so the screens stay in step without passing state between them. A press on
 * the button calls startTalking with the current operation id, waits for the finger to lift, then
 * calls stopTalking. The chip writes the chosen recipients through walkie.setTarget and reads them
 * back from targetFlow. The clips dialog loads once and reloads on each walkie.saved emission.
 */
package hu.dorretro.ridershare.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.data.User
import hu.dorretro.ridershare.data.VoiceClip
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.walkie
import hu.dorretro.ridershare.voice.PttTarget
import hu.dorretro.ridershare.voice.play
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * PttBlue marks idle or incoming audio, PttRed marks the user's own transmission and the offline
 * slash, and PttBusy marks offline mode or a channel taken by someone else.
 */
private val PttBlue = Color(0xFF1565C0)
private val PttRed = Color(0xFFD50000)
private val PttBusy = Color(0xFF616161)

/**
 * Push-to-talk gomb: tartva beszélsz, elengedve elküldöd.
 * A szín a foglaltságot és a bejövő adást is mutatja.
 */
@Composable
fun PttButton(operationId: Long, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val walkie = context.walkie
    val state by walkie.state.collectAsStateWithLifecycle()
    // The microphone explanation dialog opens from two places: a press made without permission,
    // and a denied permission request.
    var explain by remember { mutableStateOf(false) }
    // Only a denial changes anything here; a grant does not start talking, so the user has to
    // press again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) explain = true
    }

    // Friss értékek a Unit-kulcsú gesztusnak — így a gesztus nem indul újra.
    val talking = state.talkingTo != null
    val op by rememberUpdatedState(operationId)
    val offline by context.repository.offlineMode.collectAsStateWithLifecycle()
    // The color is computed from offline, while the press handler reads noNet, the updated copy
    // that survives the never-restarted gesture.
    val noNet by rememberUpdatedState(offline)
    var explainNoNet by remember { mutableStateOf(false) }
    // Branch order sets priority: offline wins over talking, and busy greys the button only when
    // nothing is incoming. For example, with busy and incoming both set the button stays blue.
    val color = when {
        offline -> PttBusy
        talking -> PttRed
        state.busy != null && state.incoming == null -> PttBusy
        else -> PttBlue
    }
    Surface(
        modifier = modifier
            .size(76.dp)
            .pointerInput(Unit) {
                // The checks run in a fixed order on each press: offline first, then microphone
                // permission, and only then transmission.
                detectTapGestures(
                    onPress = {
                        if (noNet) {
                            // Offline presses stop here, so the permission dialog never appears on
                            // top of the offline explanation.
                            explainNoNet = true
                        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Permission is checked again on every press, because the user can
                            // revoke it in system settings while the screen is open.
                            explain = true
                        } else {
                            // Haptic feedback is given before recording starts, so the user feels
                            // the button engage.
                            vibrate(context)
                            walkie.startTalking(op)
                            // tryAwaitRelease returns false on a cancelled gesture instead of
                            // throwing, so stopTalking still runs after a cancelled press.
                            tryAwaitRelease() // rögzítés a tartás idejére
                            walkie.stopTalking()
                        }
                    },
                )
            },
        shape = CircleShape,
        color = color,
        contentColor = Color.White,
        shadowElevation = 8.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                "🎙",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.alpha(if (offline) 0.55f else 1f),
            )
            // Two strokes are drawn on the same diagonal: a 9 px white line and a 5 px red line
            // over it, which leaves a white edge around the red slash on the grey button.
            if (offline) {
                // Áthúzó átló offline módban.
                Canvas(Modifier.size(52.dp)) {
                    drawLine(
                        Color.White, Offset(0f, 0f), Offset(size.width, size.height),
                        strokeWidth = 9f, cap = StrokeCap.Round,
                    )
                    drawLine(
                        PttRed, Offset(0f, 0f), Offset(size.width, size.height),
                        strokeWidth = 5f, cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
    if (explainNoNet) {
        AlertDialog(
            onDismissRequest = { explainNoNet = false },
            title = { Text("🎙 Walkie-Talkie") },
            text = {
                Text(
                    "Offline módban az audio adás és fogadás le van tiltva – " +
                        "szállítás nélkül nem érkezne meg. A gyalogsági walkie az Offline " +
                        "mód lekapcsolása után használható.",
                )
            },
            confirmButton = {
                TextButton(onClick = { explainNoNet = false }) { Text("Értem") }
            },
        )
    }
    if (explain) {
        // Confirming closes this dialog and opens the system permission prompt; if the user denies
        // it again, the launcher callback reopens this dialog.
        AlertDialog(
            onDismissRequest = { explain = false },
            title = { Text("Mikrofon engedély kell") },
            text = {
                Text(
                    "A walkie-talkie hívásokhoz (bejövő hívás visszaadása is) a mikrofon " +
                        "engedélyre van szükség, hogy tartás után beszélni tudj.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    explain = false
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text("Engedély adása") }
            },
            dismissButton = { TextButton(onClick = { explain = false }) { Text("Mégse") } },
        )
    }
}

/** Rövid (40 ms) rezgés; hiba esetén csendben kimarad. */
internal fun vibrate(context: Context) {
    // Any failure, such as a missing service or a failed cast, is swallowed, so a press still
    // transmits without vibration.
    runCatching {
        // From API 31 the vibrator is taken from VibratorManager; older versions use the
        // deprecated direct service.
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                .defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

/**
 * Walkie-címzett chip: kinek megy a beszéd (irányító / mindenki / csoport /
 * tagok). Koppintásra választó.
 */
@Composable
fun PttTargetChip(
    operationId: Long,
    members: List<User>,
    myId: Long?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val walkie = context.walkie
    val targetFlow by walkie.targetFlow.collectAsStateWithLifecycle()
    // A kiválasztott cél csak az adott csatornára érvényes; különben a walkie szerinti cél.
    val target = targetFlow?.takeIf { it.first == operationId }?.second ?: walkie.target(operationId)
    val sarMe by walkie.sarMe.collectAsStateWithLifecycle()
    // Saját csoport az aktív tagságból.
    val team = sarMe?.operations?.firstOrNull { it.operationId == operationId && it.status == "active" }?.team
    var menuOpen by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // In a SAR group the menu offers dispatchers, everyone in the rescue and the user's own team;
    // otherwise it offers only everyone in the team.
    val sarMode = LocalContext.current.repository.isSarGroup(operationId)
    Surface(
        onClick = { menuOpen = true },
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFE3F2FD),
        contentColor = PttBlue,
        modifier = modifier,
        shadowElevation = 4.dp,
    ) {
        Text(
            "→ ${target.chip}",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The user never appears as a private recipient or in the multi-select list.
    val otherMembers = members.filter { it.id != myId }
    if (menuOpen) {
        AlertDialog(
            onDismissRequest = { menuOpen = false },
            confirmButton = { TextButton(onClick = { menuOpen = false }) { Text("Mégse") } },
            title = { Text("Kinek beszélsz?") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Each option sets the target for this operation only and closes the menu in
                    // the same click.
                    if (sarMode) {
                        PttOption("👮 Az irányítónak") {
                            walkie.setTarget(operationId, PttTarget.Dispatchers); menuOpen = false
                        }
                        PttOption("📢 Mindenkinek a mentésben") {
                            walkie.setTarget(operationId, PttTarget.All); menuOpen = false
                        }
                    } else {
                        PttOption("📢 Mindenkinek a csapatban") {
                            walkie.setTarget(operationId, PttTarget.All); menuOpen = false
                        }
                    }
                    // Team talk needs both SAR mode and an active membership that carries a team.
                    if (sarMode && team != null) {
                        PttOption("👥 A csoportomnak: ${team.name}") {
                            walkie.setTarget(operationId, PttTarget.Team(team.name)); menuOpen = false
                        }
                    }
                    // The divider separates group targets from private ones only when there are
                    // private ones to list.
                    if (otherMembers.isNotEmpty()) HorizontalDivider()
                    otherMembers.forEach { m ->
                        PttOption("👤 ${m.name} (privát)") {
                            // A private target is a single-element Users target that carries the
                            // member's name alongside the id, for display.
                            walkie.setTarget(operationId, PttTarget.Users(listOf(m.id), listOf(m.name)))
                            menuOpen = false
                        }
                    }
                    // Multi-select is offered only with at least two other members, since with one
                    // it would repeat that member's private option.
                    if (otherMembers.size > 1) {
                        HorizontalDivider()
                        PttOption("\u2611\uFE0F Kiválasztottak…") { menuOpen = false; picking = true }
                    }
                }
            },
        )
    }
    if (picking) {
        // This remember lives only while picking is true, so each opening of the picker starts
        // again from the current Users target's ids, or from none.
        val selected = remember {
            mutableStateListOf<Long>().apply {
                (target as? PttTarget.Users)?.ids?.let { addAll(it) }
            }
        }
        // Done is enabled only when at least one member is selected. The new target keeps
        // otherMembers order and leaves out selected ids of members no longer listed.
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text("Kiknek beszélsz?") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    otherMembers.forEach { m ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping the row toggles membership the same way the checkbox
                                    // does, so either one can be used.
                                    if (selected.contains(m.id)) selected.remove(m.id) else selected.add(m.id)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = selected.contains(m.id),
                                onCheckedChange = {
                                    if (it) selected.add(m.id) else selected.remove(m.id)
                                },
                            )
                            Text(m.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = selected.isNotEmpty(),
                    onClick = {
                        val users = otherMembers.filter { selected.contains(it.id) }
                        walkie.setTarget(operationId, PttTarget.Users(users.map { it.id }, users.map { it.name }))
                        picking = false
                    },
                ) { Text("Kész") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Mégse") } },
        )
    }
    // Ha a címzett tagok közül valaki már nincs a tagok között, vissza mindenkinek.
    LaunchedEffect(members, target) {
        // The effect reruns whenever members or target changes; any target other than Users ends
        // it at once.
        val users = target as? PttTarget.Users ?: return@LaunchedEffect
        // An empty member list is skipped, so the target is not reset before members arrive. For
        // example, target ids [3, 9] with members {3, 4} resets to All because 9 is missing.
        if (members.isNotEmpty() && users.ids.any { id -> members.none { it.id == id } }) {
            walkie.setTarget(operationId, PttTarget.All)
        }
    }
}

@Composable
private fun PttOption(label: String, onClick: () -> Unit) {
    // Each option is a full-width, single-line clickable row, so long names are cut with an
    // ellipsis.
    Text(
        label,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Walkie vezérlő sor: a PTT gomb, SAR csoportban a címzett chip-jével.
 */
@Composable
fun PttControls(
    operationId: Long,
    members: List<User>,
    myId: Long?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PttButton(operationId = operationId)
        // The chip is shown only in SAR groups; other groups get the button alone.
        if (LocalContext.current.repository.isSarGroup(operationId)) PttTargetChip(operationId, members, myId)
    }
}

/**
 * Lebegő szalag: saját adás, bejövő adás vagy foglalt csatorna jelzése;
 * egyébként nem jelenik meg.
 */
@Composable
fun PttBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val state by context.walkie.state.collectAsStateWithLifecycle()
    // The text follows the priority of own transmission, then incoming, then busy; with none of
    // these the function returns before composing anything.
    val text = when {
        state.talkingTo != null -> "🎙 Adás → ${state.talkingTo}"
        state.incoming != null -> "🔊 ${state.incoming}"
        state.busy != null -> "🔴 Foglalt – ${state.busy}"
        else -> return
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = when {
            state.talkingTo != null -> PttRed
            state.incoming != null -> PttBlue
            else -> PttBusy
        },
        contentColor = Color.White,
        shadowElevation = 6.dp,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A bevetés mentett hangüzenetei: lejátszás; új mentés után a lista újratöltődik. */
@Composable
fun VoiceClipsDialog(operationId: Long, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val walkie = context.walkie
    val repo = context.repository
    val scope = rememberCoroutineScope()
    var clips by remember { mutableStateOf<List<VoiceClip>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var playingId by remember { mutableStateOf<Long?>(null) }

    // Up to 20 clips are requested with the SAR flag. A failure keeps any clips already loaded, so
    // the error then appears below the list instead of replacing it.
    suspend fun load() {
        runCatching { repo.api.voiceClips(operationId, 20, repo.isSarGroup(operationId)) }
            .onSuccess { clips = it; error = null }
            .onFailure { error = it.message ?: "Hiba történt" }
    }

    // The first effect loads once. The second collects walkie.saved for as long as the dialog is
    // shown and reloads on each emission. Both restart if operationId changes.
    LaunchedEffect(operationId) { load() }
    // Új mentett adás után újratöltés.
    LaunchedEffect(operationId) {
        walkie.saved.collect { load() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Bezár") } },
        title = { Text("Hangüzenetek") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An error replaces the content only while nothing has loaded yet; after a
                // successful load it is shown under the list instead.
                if (error != null && clips == null) {
                    Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                } else if (clips == null) {
                    Text("Betöltés…")
                } else if (clips!!.isEmpty()) {
                    Text("Még nincs hangüzenet ebben a mentésben.")
                } else {
                    clips!!.forEach { clip ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            // Only the clip that is currently playing has its button disabled.
                            TextButton(
                                enabled = playingId != clip.id,
                                onClick = {
                                    playingId = clip.id
                                    scope.launch {
                                        try {
                                            // The play call suspends until playback ends; finally
                                            // clears playingId on success and on failure alike,
                                            // which enables the button again.
                                            walkie.play(clip)
                                        } catch (e: Exception) {
                                            error = e.message ?: "Hiba történt"
                                        } finally {
                                            playingId = null
                                        }
                                    }
                                },
                            ) { Text("▶️") }
                            Column(Modifier.weight(1f)) {
                                // A blank sender name is shown as "?".
                                Text(
                                    "${clip.fromName.ifBlank { "?" }} → ${clip.toLabel}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // clipTime may return null; listOfNotNull then drops it and only
                                // the duration remains. For example, 2500 ms gives "2.5 mp", with
                                // the decimal separator taken from the default locale.
                                val time = clipTime(clip.createdAt)
                                Text(
                                    listOfNotNull(time, "%.1f mp".format(clip.durationMs / 1000.0)).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // Errors that arrive after a successful load, from playback or a failed reload,
                // are shown in small text under the clips.
                if (error != null && clips != null) {
                    Text(error.orEmpty(), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/** Létrehozási idő HH:mm alakban, helyi időzónában; értelmezhetetlen értéknél null. */
private fun clipTime(iso: String?): String? {
    // A null timestamp gives no time text, and any parse failure in the block below also gives
    // null instead of throwing.
    if (iso == null) return null
    return runCatching {
        // ISO instant, különben szóközös helyi formátum UTC-ként értelmezve.
        val instant = runCatching { Instant.parse(iso) }
            .getOrElse { LocalDateTime.parse(iso.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }
        DateTimeFormatter.ofPattern("HH:mm")
            .format(instant.atZone(ZoneId.systemDefault()))
    }.getOrNull()
}
