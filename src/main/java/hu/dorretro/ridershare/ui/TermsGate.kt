/*
 * Shows a dialog that the back button and outside taps can't close, and that the user must answer
 * by accepting the terms or by logging out. Accepting clears any earlier error, marks the dialog
 * busy and launches acceptTermsGate with the error and busy states, so it can report back into the
 * dialog. Logging out launches logoutGate on the same composition scope.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.launch

/** The terms and privacy statement must be accepted before the app can be used; it can't be dismissed. */
@Composable
fun TermsGateDialog(repo: RiderRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no error; the red message row is composed only while this is
    // non-empty.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Reading busy through a delegate here makes the dialog recompose when it flips, which enables
    // or disables the accept button.
    val busyNow by busy
    // The empty onDismissRequest is what keeps this dialog from closing on back or outside taps.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(tr("Adatvédelmi nyilatkozat")) },
        text = {
            Column {
                Text(tr("A RiderShare a helyzetedet a csapatoddal osztja meg, amíg a megosztás be van kapcsolva. " +
                    "Az üzeneteid, helyeid és túráid a szerveren tárolódnak. A használathoz el kell fogadnod a feltételeket."))
                // The link is built at click time from the repository's current server URL plus
                // "/terms".
                TextButton({ openUrl(context, repo.serverUrl.value + "/terms") }) { Text(tr("📄 Felhasználási feltételek és adatvédelem")) }
                if (error.value.isNotEmpty()) Text(tr(error.value), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(enabled = !busyNow, onClick = {
                busy.value = true; error.value = ""
                scope.launch { acceptTermsGate(repo, error, busy) }
            }) { Text(tr("Elfogadom")) }
        },
        dismissButton = { TextButton({ scope.launch { logoutGate(repo) } }) { Text(tr("Kijelentkezés")) } },
    )
}
