/*
 * Holds three fixed Compose lambdas that render the Text labels of a delete confirmation. Two need
 * a RowScope receiver and one does not.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object `ComposableSingletons$ConfirmDeleteKt` {
  internal val `lambda$-515505432`: @Composable RowScope.() -> Unit = @Composable() {
    // Uses the theme's error color, which sets it apart from the plain label below.
    Text(
      text = "Törlés",
      color = MaterialTheme.colorScheme.error
    )
  }

  internal val `lambda$-950011030`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Mégse"
    )
  }

  internal val `lambda$-1365150417`: @Composable () -> Unit = @Composable() {
    Text(
      text = "Biztosan törölni akarod?"
    )
  }
}
