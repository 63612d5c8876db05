/*
 * Reusable Compose content lambdas that fill the inside of buttons, lazy list items and labels, so
 * callers can pass them straight into a content slot. Most take a RowScope receiver, which matches
 * the content slot of Material buttons. One takes LazyItemScope, and three take no receiver. Every
 * icon shown next to text has a null content description, so screen readers announce only the
 * text.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The leading space in the text separates it from the icon, because RowScope places its children
 * side by side with no gap.
 */
internal val newTripButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Add, contentDescription = null)
  Text(" Új túra tervezése")
}

internal val webButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.OpenInBrowser, contentDescription = null)
  Text(" Web")
}

internal val gpxImportButton: @Composable RowScope.() -> Unit = {
  Text("📥 GPX import")
}

/**
 * This is meant as a lazy list item. It gets 16 dp of padding on every side and the muted
 * onSurfaceVariant color.
 */
internal val emptyTripsItem: @Composable LazyItemScope.() -> Unit = {
  Text(
    "Még nincs túra ebben a csapatban.",
    Modifier.padding(16.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant
  )
}

internal val searchByNameLabel: @Composable () -> Unit = {
  Text("🔎 Keresés név szerint")
}

internal val allLabel: @Composable () -> Unit = {
  Text("Mind")
}

internal val tripsBackButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  Text(" Túrák")
}

/**
 * softWrap false and maxLines 1 keep the label on one line, so in a narrow row it is clipped
 * instead of wrapping and making the button taller.
 */
internal val announceButton: @Composable RowScope.() -> Unit = {
  Text("📢 Újra közzététel", softWrap = false, maxLines = 1)
}

internal val expiryButton: @Composable RowScope.() -> Unit = {
  Text("⏳ Lejárat beállítása", softWrap = false, maxLines = 1)
}

/**
 * This differs from favoriteOutlinedButton only in its filled star glyph.
 */
internal val favoriteButton: @Composable RowScope.() -> Unit = {
  Text("⭐ Kedvenc")
}

internal val favoriteOutlinedButton: @Composable RowScope.() -> Unit = {
  Text("☆ Kedvenc")
}

internal val navigateButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Navigation, contentDescription = null)
  Text(" Túra navigálása")
}

internal val startPointButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Navigation, contentDescription = null)
  Text(" Indulási pontig")
}

internal val googleMapsButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Directions, contentDescription = null)
  Text(" Google Maps")
}

internal val mapButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Map, contentDescription = null)
  Text(" Térkép")
}

internal val editButton: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Edit, contentDescription = null)
  Text(" Szerkesztés")
}

/**
 * The icon tint and the text color both read colorScheme.error, so the button follows the theme's
 * error color in light and dark schemes.
 */
internal val deleteButton: @Composable RowScope.() -> Unit = {
  Icon(
    imageVector = Icons.Default.Delete, contentDescription = null,
    tint = MaterialTheme.colorScheme.error
  )
  Text(" Törlés", color = MaterialTheme.colorScheme.error)
}

/**
 * This is the only icon with a content description, because it shows no text for accessibility
 * services to read.
 */
internal val navigateIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Navigation, contentDescription = "Navigáció ide")
}
