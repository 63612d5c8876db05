package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val holds one fixed lambda with nothing captured, so the same instance is passed on every
 * recomposition instead of a new one.
 */
object `ComposableSingletons$AddressSearchKt` {
  /**
   * This one has no RowScope receiver, so it fits a slot that is not laid out in a row.
   */
  internal val `lambda$-1473206399`: @Composable () -> Unit = @Composable() {
    Text(
      text = "Cím, település, hely, benzinkút…"
    )
  }

  internal val `lambda$1647787074`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Bezárás"
    )
  }

  internal val `lambda$2138306794`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Keresés"
    )
  }

  internal val `lambda$563744386`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Bezárás"
    )
  }

  internal val `lambda$835066892`: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(
      text = "🗺"
    )
  }

  internal val `lambda$842727807`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "🧭 Navigálás"
    )
  }

  internal val `lambda$1074026189`: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(
      text = "🗺 Térképen"
    )
  }

  internal val `lambda$-1368117190`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "🧭 Navigálás"
    )
  }
}
