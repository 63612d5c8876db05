/*
 * Renders a stateless confirmation dialog that reports the user's choice only through the caller's
 * lambdas, so the caller decides when it disappears.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.dorretro.ridershare.R

// Asks the user to confirm a deletion; `what` is shown as the dialog text.
@Composable
fun ConfirmDeleteDialog(what: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Back or an outside tap calls onDismiss, just like Cancel; Delete calls only onConfirm, so
    // the caller must also hide the dialog after confirming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(stringResource(R.string.delete)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.delete_loc_title)) },
        text = { Text(what) },
    )
}
