package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import hu.dorretro.ridershare.R

/**
 * A közlekedési mód ikonja: saját rajz, ha a módhoz van ilyen, különben a mód
 * emoji-ja szövegként, a megadott szövegstílussal.
 */
@Composable
fun ModeIcon(mode: String?, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current) {
    // Only quad and tank have drawables; null or any other mode falls back to emoji text.
    val iconRes = when (mode) {
        "quad" -> R.drawable.ic_mode_quad
        "tank" -> R.drawable.ic_mode_tank
        else -> null
    }
    if (iconRes == null) {
        Text(travelMode(mode).icon, modifier = modifier, style = style)
        return
    }
    // Az ikon mérete a szöveg betűméretéhez igazodik; ha az nem sp-ben adott, 20 dp az alap.
    val base = if (style.fontSize.isSp) with(LocalDensity.current) { style.fontSize.toDp() } else 20.dp
    // Width is 1.6 and height 1.2 times base, so 20 dp gives 32×24 dp.
    Icon(
        painterResource(iconRes), contentDescription = travelMode(mode).label,
        modifier = modifier.size(base * 1.6f, base * 1.2f),
    )
}

/**
 * Nagybetűs, elsődleges színű fejléc a járműcsoportok fölé.
 */
@Composable
fun VehicleGroupHeader(title: String, modifier: Modifier = Modifier) {
    // uppercase() is locale-invariant, so header casing does not depend on device language.
    Text(
        title.uppercase(), modifier = modifier.padding(top = 10.dp, bottom = 2.dp),
        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary,
    )
}
