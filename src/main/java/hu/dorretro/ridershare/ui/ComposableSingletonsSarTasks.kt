/*
 * Keeps one shared instance of each fixed-text composable block, so a screen can pass the same
 * lambda object into a slot on every recomposition instead of creating a new one. Each private
 * field holds a lambda that only calls Text with constant strings and styling, and each public
 * getter returns that field unchanged. Lambdas without a receiver fit plain slots such as titles
 * and labels. Those with a RowScope receiver fit row-based slots such as Material 3 button
 * content. No call order is required: the fields are set once when the object is first accessed,
 * and theme values are read only when a lambda is composed.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas (button labels, dialog titles and field labels) used by the SAR task screens.
internal object `ComposableSingletons$SarTasksKt` {
    /**
     * The padding sits inside the Text's own bounds. With 6.dp on each side and 2.dp above and
     * below, the drawn box is 12.dp wider and 4.dp taller than the text. labelSmall is read from
     * the nearest MaterialTheme at composition, so a theme change restyles this label without
     * touching this field.
     */
    private var `lambda$126075605`: @Composable (() -> Unit) = {
        Text(
            text = "🚑 Mentés",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The RowScope receiver lets this block go straight into row-based slots, and it adds no
     * layout of its own. SarRed is resolved when the block is composed. With maxLines = 1 and
     * Ellipsis, a caption wider than its row ends in an ellipsis instead of wrapping.
     */
    private var `lambda$387254927`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "🚪 Kilépés a mentő módból",
            color = SarRed,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * No overflow argument is given, so Text falls back to TextOverflow.Clip. A caption too wide
     * for its single line is cut off with no ellipsis, unlike the Ellipsis variants in this object
     * at the same width.
     */
    private var `_lambda$_351924581`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Bezárás",
            maxLines = 1
        )
    }

    /**
     * Another field also shows this caption, but in bold. The two are independent objects, so
     * editing one leaves the other unchanged.
     */
    private var `lambda$358641489`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Elfogadom",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    private var `lambda$2010024568`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Kész",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    private var `_lambda$_645308341`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "🗺 Térképen",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * This has the same caption as the earlier Kész block but no Ellipsis, so when space is too
     * narrow it clips instead of ending in an ellipsis.
     */
    private var `lambda$1621434668`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Kész",
            maxLines = 1
        )
    }

    private var `_lambda$_1233080451`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Mégse",
            maxLines = 1
        )
    }

    /**
     * There is no maxLines here, so a long title wraps onto further lines rather than being cut
     * off.
     */
    private var `_lambda$_757293160`: @Composable (() -> Unit) = {
        Text(text = "✔ Feladat kész")
    }

    /**
     * No style is set, so Text takes LocalTextStyle.current. The component hosting this label
     * therefore decides its size and colour.
     */
    private var `lambda$149464871`: @Composable (() -> Unit) = {
        Text(text = "Eredmény (nem kötelező)")
    }

    private var `_lambda$_1625807974`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Megnyitás",
            maxLines = 1
        )
    }

    private var `lambda$821083947`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Később",
            maxLines = 1
        )
    }

    private var `lambda$187468038`: @Composable (() -> Unit) = {
        Text(
            text = "📋 Új feladatot kaptál",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Three style sources combine here. titleMedium comes from the theme. The explicit fontWeight
     * and overflow arguments then take precedence over whatever that style defines.
     */
    private var `lambda$991091227`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "📣 Üzenet az irányítónak",
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
    }

    private var `_lambda$_58603785`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Küldés",
            maxLines = 1
        )
    }

    private var `lambda$855003336`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Mégse",
            maxLines = 1
        )
    }

    private var `_lambda$_1275334239`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "👮 Irányító",
            maxLines = 1
        )
    }

    /**
     * This is identical to the previous field but is a separate instance. Both must be edited to
     * keep the captions consistent.
     */
    private var `lambda$1202651510`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "👮 Irányító",
            maxLines = 1
        )
    }

    private var `_lambda$_1824326482`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "👤 Személynek",
            maxLines = 1
        )
    }

    /**
     * This duplicates the previous caption as its own object. A change to one copy does not reach
     * the other.
     */
    private var `lambda$1390146819`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "👤 Személynek",
            maxLines = 1
        )
    }

    private var `lambda$1580587890`: @Composable (() -> Unit) = {
        Text(text = "Üzenet")
    }

    /**
     * The block emits no UI at all, so any slot given this lambda renders blank.
     */
    private var `lambda$648457517`: @Composable (() -> Unit) = {
    }

    private var `_lambda$_1197877335`: @Composable (() -> Unit) = {
        Text(
            text = "🚑 Felkérés keresőnek",
            fontWeight = FontWeight.Bold
        )
    }

    private var `lambda$2130277816`: @Composable (() -> Unit) = {
        Text(text = "📞 Telefonszámod (ezen ér el az irányító)")
    }

    private var `_lambda$_999421456`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Később",
            maxLines = 1
        )
    }

    private var `lambda$878372827`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Elutasítom",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Only this copy of Elfogadom is bold. The other copy uses the default weight and both
     * ellipsise, so the two can differ in width for the same text.
     */
    private var `_lambda$_545073379`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Elfogadom",
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    private var `lambda$263725559`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Kilépek",
            maxLines = 1
        )
    }

    private var `_lambda$_2050585336`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Mégse",
            maxLines = 1
        )
    }

    private var `_lambda$_419171997`: @Composable (() -> Unit) = {
        Text(text = "🚪 Kilépés a mentő módból")
    }

    /**
     * With 14.dp of horizontal and 8.dp of vertical padding inside the Text, its box is 28.dp
     * wider and 16.dp taller than the glyphs. Because the padding belongs to the Text, the
     * ellipsis point is measured on the width left after the padding.
     */
    private var `_lambda$_1466845696`: @Composable (() -> Unit) = {
        Text(
            text = "📡 A pozíciód nincs megosztva – Bekapcsolás",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }

    private var `lambda$608432273`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Mentés",
            maxLines = 1
        )
    }

    private var `lambda$524466850`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Mégse",
            maxLines = 1
        )
    }

    private var `lambda$1664062461`: @Composable (() -> Unit) = {
        Text(text = "📞 Telefonszám")
    }

    /**
     * The text is the same as another label in this object, but this is a distinct instance with
     * its own getter.
     */
    private var `_lambda$_145168436`: @Composable (() -> Unit) = {
        Text(text = "📞 Telefonszámod (ezen ér el az irányító)")
    }

    /**
     * The text is fixed and reads no user input, so it shows the same digits whatever has been
     * typed elsewhere.
     */
    private var `_lambda$_703152499`: @Composable (() -> Unit) = {
        Text(text = "+36 30 123 4567")
    }

    /**
     * FontWeight.Black, weight 900, is heavier than Bold at 700. Here it is paired with titleLarge
     * from the theme, and maxLines = 1 without an overflow argument means clipping if space runs
     * out.
     */
    private var `_lambda$_145780750`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "SOS",
            fontWeight = FontWeight.Black,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge
        )
    }

    private var `_lambda$_2087201979`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "🆘 Igen, SOS!",
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

    private var `lambda$1647690772`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Mégse",
            maxLines = 1
        )
    }

    /**
     * This title has the Black weight but no maxLines, so it wraps rather than clipping when
     * narrow.
     */
    private var `_lambda$_388120999`: @Composable (() -> Unit) = {
        Text(
            text = "🆘 Tényleg SOS van?",
            fontWeight = FontWeight.Black
        )
    }

    private var `lambda$87315370`: @Composable (() -> Unit) = {
        Text(text = "Mi történt? (nem kötelező)")
    }

    private var `lambda$1516302541`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Bezárás",
            maxLines = 1
        )
    }

    private var `lambda$1051258196`: @Composable (() -> Unit) = {
        Text(
            text = "🆘 SOS",
            fontWeight = FontWeight.Black
        )
    }

    private var `lambda$588633851`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Újraküldés",
            maxLines = 1
        )
    }

    private var `lambda$269075429`: @Composable (() -> Unit) = {
        Text(text = "Kiegészítés (nem kötelező)")
    }

    private var `_lambda$_18772703`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Kiegészítés küldése",
            maxLines = 1
        )
    }

    /**
     * This caption and the next set no maxLines. Unlike the other RowScope captions, they can wrap
     * onto several lines in a narrow row.
     */
    private var `_lambda$_359811825`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Engedélyezem")
    }

    private var `lambda$452002592`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Később")
    }

    private var `_lambda$_259913605`: @Composable (() -> Unit) = {
        Text(text = "🔋 Mentés: folyamatos helymegosztás")
    }

    /**
     * This is the only multi-sentence text in the object. With no maxLines or overflow, it wraps
     * over as many lines as the available space allows.
     */
    private var `_lambda$_1458648870`: @Composable (() -> Unit) = {
        Text(text = "Ha a telefon képernyője kikapcsol, az akkukímélés leállíthatja a helymegosztást – ilyenkor a nyomvonalad megszakad, és az irányító nem látja, merre jársz. Engedélyezd, hogy a DirtPing a mentés alatt is fusson (a következő ablakban: Engedélyezés).")
    }

    /**
     * Each getter returns its field directly, so repeated calls give the identical object. Names
     * pair `_lambda$_N` with `getLambda$_N` and `lambda$N` with `getLambda$N`. Although the
     * getters are public, the enclosing internal object limits them to the module.
     */
    public fun `getLambda$_1197877335$app_debug`(): @Composable (() -> Unit) = `_lambda$_1197877335`

    public fun `getLambda$_1233080451$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_1233080451`

    public fun `getLambda$_1275334239$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_1275334239`

    public fun `getLambda$_145168436$app_debug`(): @Composable (() -> Unit) = `_lambda$_145168436`

    public fun `getLambda$_145780750$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_145780750`

    public fun `getLambda$_1458648870$app_debug`(): @Composable (() -> Unit) = `_lambda$_1458648870`

    public fun `getLambda$_1466845696$app_debug`(): @Composable (() -> Unit) = `_lambda$_1466845696`

    public fun `getLambda$_1625807974$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_1625807974`

    public fun `getLambda$_1824326482$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_1824326482`

    public fun `getLambda$_18772703$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_18772703`

    public fun `getLambda$_2050585336$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_2050585336`

    public fun `getLambda$_2087201979$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_2087201979`

    public fun `getLambda$_259913605$app_debug`(): @Composable (() -> Unit) = `_lambda$_259913605`

    public fun `getLambda$_351924581$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_351924581`

    public fun `getLambda$_359811825$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_359811825`

    public fun `getLambda$_388120999$app_debug`(): @Composable (() -> Unit) = `_lambda$_388120999`

    public fun `getLambda$_419171997$app_debug`(): @Composable (() -> Unit) = `_lambda$_419171997`

    public fun `getLambda$_545073379$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_545073379`

    public fun `getLambda$_58603785$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_58603785`

    public fun `getLambda$_645308341$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_645308341`

    public fun `getLambda$_703152499$app_debug`(): @Composable (() -> Unit) = `_lambda$_703152499`

    public fun `getLambda$_757293160$app_debug`(): @Composable (() -> Unit) = `_lambda$_757293160`

    public fun `getLambda$_999421456$app_debug`(): @Composable (RowScope.() -> Unit) = `_lambda$_999421456`

    /**
     * From here on, the getters serve fields without the leading underscore. Getters follow string
     * order of their names, not the order the fields are declared, so find a field's getter by
     * name rather than by position.
     */
    public fun `getLambda$1051258196$app_debug`(): @Composable (() -> Unit) = `lambda$1051258196`

    public fun `getLambda$1202651510$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$1202651510`

    public fun `getLambda$126075605$app_debug`(): @Composable (() -> Unit) = `lambda$126075605`

    public fun `getLambda$1390146819$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$1390146819`

    public fun `getLambda$149464871$app_debug`(): @Composable (() -> Unit) = `lambda$149464871`

    public fun `getLambda$1516302541$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$1516302541`

    public fun `getLambda$1580587890$app_debug`(): @Composable (() -> Unit) = `lambda$1580587890`

    public fun `getLambda$1621434668$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$1621434668`

    public fun `getLambda$1647690772$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$1647690772`

    public fun `getLambda$1664062461$app_debug`(): @Composable (() -> Unit) = `lambda$1664062461`

    public fun `getLambda$187468038$app_debug`(): @Composable (() -> Unit) = `lambda$187468038`

    public fun `getLambda$2010024568$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$2010024568`

    public fun `getLambda$2130277816$app_debug`(): @Composable (() -> Unit) = `lambda$2130277816`

    public fun `getLambda$263725559$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$263725559`

    public fun `getLambda$269075429$app_debug`(): @Composable (() -> Unit) = `lambda$269075429`

    public fun `getLambda$358641489$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$358641489`

    public fun `getLambda$387254927$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$387254927`

    public fun `getLambda$452002592$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$452002592`

    public fun `getLambda$524466850$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$524466850`

    public fun `getLambda$588633851$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$588633851`

    public fun `getLambda$608432273$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$608432273`

    public fun `getLambda$648457517$app_debug`(): @Composable (() -> Unit) = `lambda$648457517`

    public fun `getLambda$821083947$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$821083947`

    public fun `getLambda$855003336$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$855003336`

    public fun `getLambda$87315370$app_debug`(): @Composable (() -> Unit) = `lambda$87315370`

    public fun `getLambda$878372827$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$878372827`

    /**
     * This is the last getter. No member here reassigns any field, so every getter keeps returning
     * the value set when the object was first initialised.
     */
    public fun `getLambda$991091227$app_debug`(): @Composable (RowScope.() -> Unit) = `lambda$991091227`
}
