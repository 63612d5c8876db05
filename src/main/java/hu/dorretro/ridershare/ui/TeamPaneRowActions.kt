/*
 * Renders a row of two icon buttons for one rider location. The first calls onMessage with the
 * location's user, and the second calls onNavigate with the location itself.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.User

internal class TeamPaneRowActions(
    private val onMessage: (User) -> Unit,
    private val location: RiderLocation,
    private val onNavigate: (RiderLocation) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row {
            // Both icons pass a null content description, so neither button has a text label.
            IconButton(onClick = { onMessage(location.user) }) { Icon(Icons.Default.Email, contentDescription = null) }
            IconButton(onClick = { onNavigate(location) }) { Icon(Icons.Default.Place, contentDescription = null) }
        }
    }
}
