/*
 * Holds the fixed text labels of an address search dialog as stored composable lambdas. Apart from
 * the field label, they take a RowScope receiver, which matches content slots laid out in a row.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val holds one fixed lambda with nothing captured, so the same instance is passed on every
 * recomposition instead of a new one.
 */
object AddressSearchLabels {
  /**
   * This one has no RowScope receiver, so it fits a slot that is not laid out in a row.
   */
  internal val searchFieldLabel: @Composable () -> Unit = {
    Text(
      text = "Cím, település, hely, benzinkút…"
    )
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Bezárás"
    )
  }

  internal val searchLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Keresés"
    )
  }

  /**
   * A separate instance with the same text as closeLabel.
   */
  internal val resultCloseLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Bezárás"
    )
  }

  internal val mapIconLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "🗺"
    )
  }

  internal val navigateLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "🧭 Navigálás"
    )
  }

  internal val onMapLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "🗺 Térképen"
    )
  }

  /**
   * A separate instance with the same text as navigateLabel.
   */
  internal val resultNavigateLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "🧭 Navigálás"
    )
  }
}
