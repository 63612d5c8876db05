/*
 * Shows a small floating button that opens a dropdown where the user switches map layers: radar,
 * protected areas, a base map, any extra layers the caller supplies, and optionally a command to
 * mark a blocked area. MapLayersButton holds the only state, whether the menu is open. It wraps
 * each callback so the menu closes before the caller's action runs, then passes those callbacks to
 * MapLayerItems. Neither function stores which layers are on. Checkmarks show only the values
 * passed in, so the caller must recompose with new values after each toggle.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import hu.dorretro.ridershare.data.BaseMap

/**
 * Térkép-rétegek gomb + legördülő.
 */
@Composable
fun MapLayersButton(
    radar: Boolean,
    onRadar: () -> Unit,
    protectedAreas: Boolean,
    onProtectedAreas: () -> Unit,
    baseMap: BaseMap? = null,
    onBaseMap: ((BaseMap) -> Unit)? = null,
    /** Ha van: megjeleníti a tiltott terület kijelölése menüpontot. */
    onMarkBlock: (() -> Unit)? = null,
    /** Plusz rétegek: (címke, bekapcsolt, kapcsoló). */
    extraLayers: List<Triple<String, Boolean, () -> Unit>> = emptyList(),
) {
    // Remembered across recompositions. It is reset only by dismissing the menu or choosing an
    // item.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        SmallFloatingActionButton(onClick = { open = true }) {
            // Tinted with the primary color when any optional layer is on: radar, protected areas,
            // or a TOPO or TRAILS base map. For example, radar=false, protectedAreas=false and
            // baseMap=SATELLITE keep the normal content color.
            Icon(
                Icons.Default.Layers, contentDescription = "Térképrétegek",
                tint = if (radar || protectedAreas || baseMap == BaseMap.TOPO || baseMap == BaseMap.TRAILS)
                    MaterialTheme.colorScheme.primary
                else LocalContentColor.current
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // onBaseMap is wrapped only when it is non-null. A null stays null, so MapLayerItems
            // hides the base-map section.
            MapLayerItems(
                radar, { open = false; onRadar() },
                protectedAreas, { open = false; onProtectedAreas() },
                baseMap, onBaseMap?.let { cb -> { b -> open = false; cb(b) } }
            )
            // Extra layers follow the built-in items in list order, each checked when its Boolean
            // is true.
            extraLayers.forEach { (label, checked, toggle) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { open = false; toggle() },
                    trailingIcon = {
                        if (checked) Icon(
                            Icons.Default.Check, contentDescription = null
                        )
                    }
                )
            }
            // With onMarkBlock null, both the divider and the mark-block item are left out.
            if (onMarkBlock != null) {
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text("Tiltott terület kijelölése") },
                    onClick = { open = false; onMarkBlock() }
                )
            }
        }
    }
}

/** Rétegváltók, amiket a legördülőbe bárhová lehet beilleszteni. */
@Composable
fun MapLayerItems(
    radar: Boolean, onRadar: () -> Unit,
    protectedAreas: Boolean, onProtectedAreas: () -> Unit,
    baseMap: BaseMap? = null, onBaseMap: ((BaseMap) -> Unit)? = null,
) {
    // Both values are required. If either is null, the four base-map choices and their divider are
    // skipped.
    if (baseMap != null && onBaseMap != null) {
        listOf(
            BaseMap.MAP to "🗺 Térkép",
            BaseMap.SATELLITE to "🛰 Műholdkép",
            BaseMap.TOPO to "⛰ Domborzat",
            BaseMap.TRAILS to "🚜 Földutak",
        ).forEach { (map, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = { onBaseMap(map) },
                trailingIcon = { if (baseMap == map) Icon(Icons.Default.Check, contentDescription = null) }
            )
        }
        HorizontalDivider()
    }
    // Callbacks are used as given here, so any caller other than MapLayersButton must close the
    // menu itself.
    DropdownMenuItem(
        text = { Text("Radar") },
        onClick = onRadar,
        trailingIcon = { if (radar) Icon(Icons.Default.Check, contentDescription = null) }
    )
    DropdownMenuItem(
        text = { Text("Védett területek") },
        onClick = onProtectedAreas,
        trailingIcon = { if (protectedAreas) Icon(Icons.Default.Check, contentDescription = null) }
    )
}
