/*
 * Shows a dialog that lets the user set, clear or renew a tour's expiry. TourExpiryDialog reads
 * the tour's state through isExpired and expiryInstant. Its main button runs pickLocalDateTime,
 * which chains a date picker into a time picker. The chosen local time goes through toIsoUtc into
 * onPick as an ISO-8601 UTC string, while the clear button sends null. isoToLocal turns a stored
 * string back into local time to prefill the pickers.
 */
package hu.dorretro.ridershare.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.expiryInstant
import hu.dorretro.ridershare.data.isExpired
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

const val EXPIRY_HINT = "Lejárat után csak te látod a túrát; bármikor újra közzéteheted."

fun pickLocalDateTime(
    context: Context,
    initial: LocalDateTime?,
    onPicked: (LocalDateTime) -> Unit,
) {
    // With no initial value the pickers open one week from now at 20:00; only its date, hour and
    // minute are used, so leftover seconds never reach the result.
    val base = initial ?: LocalDateTime.now().plusDays(7).withHour(20).withMinute(0)
    // The time picker appears only after a date is confirmed. The platform month is zero-based,
    // hence monthValue - 1 here and m + 1 below, and the final true selects the 24-hour clock.
    DatePickerDialog(
        context,
        { _, y, m, d ->
            TimePickerDialog(
                context,
                { _, h, min -> onPicked(LocalDateTime.of(y, m + 1, d, h, min)) },
                base.hour,
                base.minute,
                true,
            ).show()
        },
        base.year,
        base.monthValue - 1,
        base.dayOfMonth,
    ).show()
}

/**
 * Reads the value in the device zone, so 20:00 at UTC+2 becomes a string ending in 18:00Z.
 */
fun LocalDateTime.toIsoUtc(): String = this.atZone(ZoneId.systemDefault()).toInstant().toString()

/**
 * A null input or a string Instant.parse rejects yields null instead of throwing.
 */
fun isoToLocal(iso: String?): LocalDateTime? = iso?.let {
    runCatching { LocalDateTime.ofInstant(Instant.parse(it), ZoneId.systemDefault()) }.getOrNull()
}

@Composable
fun TourExpiryDialog(
    tour: Tour,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This flag picks the title and button labels, and decides whether the picker starts from the
    // stored expiry.
    val expired = tour.isExpired()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (expired) "📢 Újra közzététel" else "Lejárat beállítása") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The expiry line appears only when the tour has a parseable expiry.
                if (tour.expiryInstant() != null) {
                    Text(
                        if (expired) "⏳ Lejárt: ${formatDate(tour.expiresAt)}" else "⏳ Lejár: ${formatDate(tour.expiresAt)}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(EXPIRY_HINT, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(onClick = onDismiss) { Text("Mégse") }
                // Passing null to onPick clears the expiry.
                OutlinedButton(onClick = { onPick(null) }) { Text("Nincs lejárat") }
                Button(onClick = {
                    pickLocalDateTime(context, if (expired) null else isoToLocal(tour.expiresAt)) { picked ->
                        onPick(picked.toIsoUtc())
                    }
                }) {
                    Text(if (expired) "Dátum választása" else "Lejárat beállítása")
                }
            }
        },
        modifier = Modifier.fillMaxWidth(0.94f).widthIn(max = 560.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}
