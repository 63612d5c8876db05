/*
 * Holds four fixed Compose lambdas, each rendering one Text label. Three need a RowScope receiver,
 * so they can only run inside a row scope; the last has no receiver.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$AutoCheckDialogKt` {
  internal val `lambda$-967207264`: @Composable RowScope.() -> Unit = @Composable() {
    // softWrap off and maxLines 1 keep this label on one line, and the next two labels do the
    // same.
    Text(
      text = "Bezárás",
      softWrap = false,
      maxLines = 1
    )
  }

  internal val `lambda$-550608082`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Android Auto beállításai",
      softWrap = false,
      maxLines = 1
    )
  }

  internal val `lambda$-1428281323`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "🔌 Weboldal",
      softWrap = false,
      maxLines = 1
    )
  }

  internal val `lambda$-1810604094`: @Composable () -> Unit = @Composable() {
    Text(
      text = "🚗 Android Auto ellenőrzés"
    )
  }
}
