/*
 * Supplies fixed Hungarian captions as stored composable lambdas. Most are typed as RowScope
 * extensions, so they fit row-scoped content slots such as Material3 button content; a few are
 * plain no-argument composables for slots without a receiver. Each lambda only emits one Text and
 * holds no state or input, so callers can reuse the same instance anywhere with no setup or call
 * order.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ProfileDialogLabels {

    /**
     * Wrapping is off and the line count capped at one here and on the next few captions, so a
     * narrow slot cuts the text off rather than growing taller.
     */
    internal val closeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Bezárás", softWrap = false, maxLines = 1)
    }
    internal val routesLabel: @Composable (RowScope.() -> Unit) = {
        Text("\uD83D\uDEE3 Járt utaim", softWrap = false, maxLines = 1)
    }
    internal val editLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u270F\uFE0F Szerkesztés", softWrap = false, maxLines = 1)
    }
    internal val reportLabel: @Composable (RowScope.() -> Unit) = {
        Text("\uD83D\uDEA9 Jelentés", softWrap = false, maxLines = 1)
    }
    internal val messageLabel: @Composable (RowScope.() -> Unit) = {
        Text("\uD83D\uDCAC Üzenet", softWrap = false, maxLines = 1)
    }
    /**
     * Only maxLines is set, so soft wrapping stays on but anything past the first line is not
     * shown.
     */
    internal val switchLabel: @Composable (RowScope.() -> Unit) = {
        Text("Váltás", maxLines = 1)
    }
    internal val privateZonesLabel: @Composable (RowScope.() -> Unit) = {
        Text("\uD83D\uDD12 Privát zónák \u2013 ahol nem látszom")
    }
    internal val modifyLabel: @Composable (RowScope.() -> Unit) = {
        Text("Módosítás")
    }
    internal val modifyLabel2: @Composable (RowScope.() -> Unit) = {
        Text("Módosítás")
    }
    internal val createFollowLinkLabel: @Composable (RowScope.() -> Unit) = {
        Text("Követő link létrehozása")
    }
    internal val shareLabel: @Composable (RowScope.() -> Unit) = {
        Text("Megosztás")
    }
    /**
     * The error colour is read from the current theme when the lambda composes, so it follows
     * theme changes.
     */
    internal val disableLabel: @Composable (RowScope.() -> Unit) = {
        Text("Kikapcsolás", color = MaterialTheme.colorScheme.error)
    }
    /**
     * The smaller body style is also taken from the theme at composition time.
     */
    internal val termsLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "\uD83D\uDCC4 Felhasználási feltételek és adatvédelem",
            style = MaterialTheme.typography.bodySmall
        )
    }
    internal val saveLabel: @Composable (RowScope.() -> Unit) = {
        Text("Mentés")
    }
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Mégse")
    }
    /**
     * It has no RowScope receiver, so it matches slots typed as a plain composable, such as text
     * field labels.
     */
    internal val rangeLabel: @Composable () -> Unit = {
        Text("\u26FD Hatótáv")
    }
    /**
     * The 20–2000 range is display text only; nothing in this object checks a value against it.
     */
    internal val kmRangeHint: @Composable () -> Unit = {
        Text("km (20\u20132000)")
    }
    internal val rangeSaveLabel: @Composable (RowScope.() -> Unit) = {
        Text("Mentés")
    }
    internal val rangeCancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Mégse")
    }
    internal val editProfileLabel: @Composable () -> Unit = {
        Text("Profilom szerkesztése")
    }
    internal val nicknameLabel: @Composable () -> Unit = {
        Text("Becenév")
    }
    internal val vehicleLabel: @Composable () -> Unit = {
        Text("Jármű")
    }
    internal val vehicleHint: @Composable () -> Unit = {
        Text("pl. KTM 690 Enduro")
    }
    internal val introLabel: @Composable () -> Unit = {
        Text("Bemutatkozás")
    }
    internal val changePasswordLabel: @Composable (RowScope.() -> Unit) = {
        Text("\uD83D\uDD11 Jelszó módosítása")
    }
    internal val deleteAccountLabel: @Composable (RowScope.() -> Unit) = {
        Text("\uD83D\uDDD1 Fiókom törlése\u2026", color = MaterialTheme.colorScheme.error)
    }

}
