/*
 * Builds a Compose troubleshooting dialog for getting this app to show in Android Auto. It reports
 * whether the Android Auto package is installed, whether the Updater reports a Play marking, and
 * which installer recorded this app. It then lists fixed setup steps and offers buttons to close,
 * open a help page on the server, or open Android Auto. The three checks run inside remember when
 * the dialog first composes, so recomposition does not repeat them; only a fresh dialog
 * re-queries. Every package lookup and launch is wrapped in runCatching, so failures fall back to
 * null, a default or a silent no-op instead of crashing.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import hu.dorretro.ridershare.update.Updater

/**
 * Package name of the Android Auto app, used for the version lookup, the launch intent and the
 * settings fallback.
 */
private const val ANDROID_AUTO = "com.google.android.projection.gearhead"

/** Who installed this app (its "installer source"). */
private fun installerOf(context: Context): String? =
    runCatching {
        // API 30 (R) added getInstallSourceInfo and deprecated getInstallerPackageName, so the
        // branch picks the call that exists on this device; any thrown exception becomes null
        // through getOrNull.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()

/**
 * Turns the installer package into display text in three cases. Null gets a fixed unknown-source
 * message, and this app's own package gets a self-update message. Any other package is shown by
 * its app label, and if that lookup throws, the raw package name is shown.
 */
private fun installerLabel(context: Context, pkg: String?): String = when {
    pkg == null -> "ismeretlen (pl. fájlból vagy USB-ről, jelölés nélkül)"
    pkg == context.packageName -> "a DirtPing saját frissítése"
    else -> runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)
}

/**
 * Troubleshooter for showing DirtPing in Android Auto: checks this phone's installed packages
 * and can hand over to the website.
 */
@Composable
fun AutoCheckDialog(updater: Updater, serverUrl: String, onDismiss: () -> Unit) {
    val context = LocalContext.current

    // Null means the package lookup threw, which the dialog treats as not installed; a found
    // package with no versionName shows as "?" so it still counts as installed.
    val aaVersion = remember {
        runCatching { context.packageManager.getPackageInfo(ANDROID_AUTO, 0).versionName ?: "?" }.getOrNull()
    }
    val playMarked = remember { updater.playMarked() }
    val installer = remember { installerLabel(context, installerOf(context)) }

    // usePlatformDefaultWidth = false lets the modifier's 94% width, capped at 560 dp, apply
    // instead of the platform's default dialog width.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth(0.94f).widthIn(max = 560.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("🚗 Android Auto / DirtPing ellenőrzés") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                StatusLine(
                    ok = aaVersion != null,
                    text = if (aaVersion != null)
                        "Android Auto telepítve ($aaVersion)"
                    else
                        "Az Android Auto nincs telepítve ezen a telefonon",
                )
                // The warning variant embeds the installer label computed above, so the user sees
                // which source installed the app.
                StatusLine(
                    ok = playMarked,
                    text = if (playMarked)
                        "Play Áruház-jelölés: rendben – az Android Auto így magától is mutatja"
                    else
                        "Nincs Play Áruház-jelölés (telepítette: $installer) – az Android Auto csak az „Ismeretlen források” bekapcsolásával mutatja",
                )

                HorizontalDivider()
                Text("Így jelenik meg az autóban / a motor kijelzőjén:", fontWeight = FontWeight.SemiBold)
                Text("1. Telefonon: Beállítások → Csatlakoztatott eszközök → Android Auto. Alul a „Verzió” sorra koppints 10-szer gyorsan (fejlesztői mód).")
                Text("2. Az Android Auto beállításaiban: ⋮ → Fejlesztői beállítások → „Ismeretlen források” BE.")
                Text("3. Az Android Auto beállításaiban: „Indító testreszabása” – pipáld be a DirtPinget.")
                Text("4. Csatlakoztasd újra a telefont. (CFMOTO kijelzőn a Menü → 🏍 Motor kijelző (Béta) funkciót használd.)")
                Text(
                    "Ha így sem látszik: telepítsd újra a weboldal „🔌 Telepítés a bedugott telefonra” gombjával (Play-jelöléssel), és Android Autós használatnál ne a telefonon belül frissíts.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(onClick = onDismiss) { Text("Bezárás") }
                // Opens the server's app page at the android anchor. trimEnd strips trailing
                // slashes, so a serverUrl ending in "/" still yields a single slash before "app".
                // NEW_TASK is added because the Context is not guaranteed to be an Activity, and a
                // failed launch is ignored.
                OutlinedButton(onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("${serverUrl.trimEnd('/')}/app#android"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Text("Távoli segítség (4 karakter)") }
                // Shown only when the version lookup found the package, since otherwise there is
                // nothing to open.
                if (aaVersion != null) {
                    Button(onClick = { openAndroidAuto(context) }) { Text("Android Auto megnyitása") }
                }
            }
        },
    )
}

@Composable
private fun StatusLine(ok: Boolean, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Both the icon and the text colour follow ok, and failing checks use the theme's error
        // colour.
        Text(if (ok) "✅" else "⚠️")
        Text(text, color = if (ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error)
    }
}

private fun openAndroidAuto(context: Context) {
    // Prefers the package's launcher intent and falls back to its system app-details settings
    // screen when there is none; if startActivity throws, the button simply does nothing.
    val launch = context.packageManager.getLaunchIntentForPackage(ANDROID_AUTO)
    val intent = launch
        ?: Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ANDROID_AUTO, null))
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
