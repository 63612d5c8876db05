/*
 * Draws a location icon whose tint mirrors the follow flag: the theme's primary color while it is
 * true, gray while false.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class FollowIconContent(
    private val follow: MutableState<Boolean>
){
    @Composable
    operator fun invoke() {
        // Reading follow.value here makes Compose redraw the icon whenever the shared state
        // changes.
        Icon(
            imageVector = Icons.Default.MyLocation,
            contentDescription = "Követés",
            tint = if (follow.value) MaterialTheme.colorScheme.primary else Color.Gray
        )
    }
}
