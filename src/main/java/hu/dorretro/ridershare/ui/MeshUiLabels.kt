/*
 * Fixed Compose slot lambdas for the radio connection screen, each emitting a single Text so it
 * can be passed directly as a button's content or as a title.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches Button content slots, and maxLines = 1 keeps this label from
 * wrapping.
 */
internal val closeButtonLabel: @Composable RowScope.() -> Unit =
    {
        Text("Bezárás", maxLines = 1)
    }

/**
 * Has no receiver, so it fits plain () -> Unit slots such as titles.
 */
internal val meshtasticRadioTitle: @Composable () -> Unit =
    {
        Text("\uD83D\uDCFB LoRa rádió (Meshtastic)")
    }

internal val secondRadioButtonLabel: @Composable RowScope.() -> Unit =
    {
        Text("➕ Második rádió (pl. 433 MHz) – átjátszó a két sáv között")
    }

internal val enableBluetoothButtonLabel: @Composable RowScope.() -> Unit =
    {
        Text("Bluetooth engedélyezése")
    }

internal val disconnectButtonLabel: @Composable RowScope.() -> Unit =
    {
        Text("Leválasztás")
    }
