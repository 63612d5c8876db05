/*
 * Holds fixed Compose UI fragments, Material icons with Hungarian content descriptions and short
 * Hungarian text labels, as vals in a nested object so that screens can pass the same lambda
 * instance as slot content on every composition. None of the lambdas takes parameters or reads
 * state, so each can be created once and shared. The ones with a RowScope receiver match the
 * content shape Material buttons take, while the plain ones fit slots typed without a receiver,
 * such as icon or label slots. Each val stands alone, with no shared state and no required call
 * order.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Outer holder only; every lambda lives in the nested object below, reached by qualified name.
 */
internal object ComposableSingletons {

    // Stateless button labels and icons used on the social screens
    object SocialKt {
        /**
         * The same Share vector appears again further down with a different content description,
         * so the two are not interchangeable where screen readers announce the action.
         */
        internal val `lambda$_2029221699`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "Megosztás linkkel"
            )
        }
        /**
         * Icon-only controls have no visible text, so this content description is the only label
         * accessibility services get.
         */
        internal val `lambda$1080670428`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Szerkesztés"
            )
        }
        internal val `lambda$_104404741`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Törlés"
            )
        }

        /**
         * Identical text to the next val, but kept as a separate instance, so editing one label
         * leaves the other unchanged.
         */
        internal val `lambda$_259178106`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDDFA Megnézem")
        }

        internal val `lambda$104899879`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDDFA Megnézem")
        }
        /**
         * Paired with the following "Nem" label as the accept and decline contents of one choice.
         */
        internal val `lambda$_593174747`: @Composable RowScope.() -> Unit = @Composable {
            Text("✅ Elfogadom")
        }
        internal val `lambda$499149854`: @Composable RowScope.() -> Unit = @Composable {
            Text("Nem")
        }
        /**
         * Paired with the second "Nem" below; that "Nem" duplicates the earlier one as a separate
         * val, so the two declines can diverge.
         */
        internal val `lambda$_32860773`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDDD1 Igen, törlöm")
        }
        internal val `lambda$_543647075`: @Composable RowScope.() -> Unit = @Composable {
            Text("Nem")
        }
        internal val `lambda$_1891377924`: @Composable RowScope.() -> Unit = @Composable {
            Text("✅ Felveszem")
        }
        internal val `lambda$_1355597186`: @Composable RowScope.() -> Unit = @Composable {
            Text("Elutasítom")
        }
        internal val `lambda$_1536441721`: @Composable RowScope.() -> Unit = @Composable {
            Text("Bezárás")
        }
        /**
         * Plain lambda without RowScope, unlike the buttons around it, so it only fits a slot
         * typed as () -> Unit.
         */
        internal val `lambda$763610976`: @Composable () -> Unit = @Composable {
            Text("Csapatok")
        }
        internal val `lambda$1227713736`: @Composable RowScope.() -> Unit = @Composable {
            Text("Megnyitás")
        }
        internal val `lambda$_1311489338`: @Composable RowScope.() -> Unit = @Composable {
            Text("↩ Belépés")
        }
        internal val `lambda$_1568960794`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDE4B Kérem")
        }

        internal val `lambda$_739825673`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDC64 Profilom")
        }
        internal val `lambda$684903456`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDCF7 Profilkép")
        }

        internal val `lambda$_1847503407`: @Composable RowScope.() -> Unit = @Composable {
            Text("Törlés")
        }

        /**
         * The only label here with an explicit weight; every other Text uses the ambient style, so
         * this one stands out from the two plain lines after it.
         */
        internal val `lambda$_35112219`: @Composable () -> Unit = @Composable {
            Text("\uD83D\uDCCD Pozíció megosztása", fontWeight = FontWeight.SemiBold)
        }
        internal val `lambda$_1594928050`: @Composable () -> Unit = @Composable {
            Text("\uD83D\uDC40 Látják a helyem ebben a csapatban")
        }
        internal val `lambda$_731246480`: @Composable () -> Unit = @Composable {
            Text("Küldd el a társaidnak")
        }

        internal val `lambda$1989693998`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "Meghívó küldése"
            )
        }

        /**
         * Same Chat icon and description as a later val; both exist as separate instances, so
         * changing the wording means editing both.
         */
        internal val `lambda$730127849`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Chat,
                contentDescription = "Üzenet neki"
            )
        }

        /**
         * Duplicated exactly by a later Navigation val with the same description "Navigáció
         * hozzá".
         */
        internal val `lambda$_632641106`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Navigation,
                contentDescription = "Navigáció hozzá"
            )
        }
        internal val `lambda$985696757`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Chat,
                contentDescription = "Üzenet neki"
            )
        }
        internal val `lambda$_1916121954`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Navigation,
                contentDescription = "Navigáció hozzá"
            )
        }

        internal val `lambda$1085597931`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDCAC Mindenkinek")
        }
        /**
         * Calls Badge with a text, a colour built with Color(Long), which reads the number as
         * packed ARGB, and white as the third argument.
         */
        internal val `lambda$924451480`: @Composable () -> Unit = @Composable {
            Badge("\uD83C\uDFEA", Color(4293419023), Color.White)
        }
        /**
         * Same icon as the "hozzá" navigation vals but with the description "Navigáció ide", so it
         * is not a drop-in swap for them.
         */
        internal val `lambda$_746385610`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Navigation,
                contentDescription = "Navigáció ide"
            )
        }
        internal val `lambda$_1402102965`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDCCD Mostani helyem mentése")
        }
        internal val `lambda$_498908556`: @Composable RowScope.() -> Unit = @Composable {
            Text("\uD83D\uDDFA Hely kijelölése a térképen")
        }
        /**
         * Receiver-less label, so it suits a chip or tab style slot rather than button content.
         */
        internal val `lambda$_451401978`: @Composable () -> Unit = @Composable {
            Text("Mind")
        }
        /**
         * Exact duplicate of the earlier "Navigáció ide" icon, held as its own instance.
         */
        internal val `lambda$_1508311532`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Navigation,
                contentDescription = "Navigáció ide"
            )
        }

    }
}
