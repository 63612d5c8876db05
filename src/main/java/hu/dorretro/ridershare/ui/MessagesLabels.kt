/*
 * Reusable Compose icons and texts for the messaging screen, kept as lambdas so screens can hand
 * them straight to slots. The receiver types decide where each fits: RowScope for button content,
 * LazyItemScope for a list item, and none for general slots.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The contentDescription gives accessibility services a spoken label, since this icon has no
 * visible text.
 */
internal val closeIcon: @Composable () -> Unit =
    {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Bezárás")
    }

/**
 * The LazyItemScope receiver lets this be passed as a single lazy-list item. The onSurfaceVariant
 * colour shows it as secondary text.
 */
internal val emptyMessagesItem: @Composable LazyItemScope.() -> Unit =
    {
        Text(
            text = "Még nincs üzenet. Írj a csapatnak, vagy válassz ki valakit privát üzenethez.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

internal val wholeTeamOption: @Composable () -> Unit =
    {
        Text("👥 Az egész csapatnak")
    }

/**
 * The tint is read from the current MaterialTheme during composition, so it follows theme changes.
 */
internal val sendIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Küldés",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

/**
 * labelSmall keeps this text compact inside its small action button.
 */
internal val replyPrivatelyLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = "Válasz privátban", style = MaterialTheme.typography.labelSmall)
    }

internal val flagLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = "🚩", style = MaterialTheme.typography.labelSmall)
    }
