/*
 * Draws one icon chosen by the night flag: a light-mode icon while night is true, a dark-mode icon
 * otherwise.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class NightIconContent(
    private val night: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading night.value inside the composable redraws the icon when the state flips.
        Icon(
            imageVector = if (night.value) Icons.Default.LightMode else Icons.Default.DarkMode,
            contentDescription = "Éjszakai mód"
        )
    }
}
