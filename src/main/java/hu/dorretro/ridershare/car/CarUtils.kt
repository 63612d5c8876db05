package hu.dorretro.ridershare.car

import android.text.SpannableString
import android.text.Spanned

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.ScreenManager
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.core.graphics.drawable.IconCompat

import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.nav.Navigator
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.styleApplies

// ---------- shared helpers ----------

fun CarContext.icon(resId: Int): CarIcon =
    CarIcon.Builder(IconCompat.createWithResource(this, resId)).build()

/** Row limits reported by the host, with 6 as the fallback below car API level 2. */
fun CarContext.placeListLimit(): Int =
    if (carAppApiLevel >= 2) getCarService(ConstraintManager::class.java)
        .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PLACE_LIST) else 6
fun CarContext.listLimit(): Int =
    if (carAppApiLevel >= 2) getCarService(ConstraintManager::class.java)
        .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST) else 6

fun CarContext.startNavigation(targets: List<Waypoint>, title: String, mode: String? = null,
                               tourId: Long? = null) {
    val m = mode ?: this.repository.navMode.value
    // Ask for a route style first, unless this is a tour or the mode has no styles.
    if (tourId == null && styleApplies(m)) {
        getCarService(ScreenManager::class.java).push(
            RouteStyleCarScreen(this, targets, title, m)
        )
        return
    }
    navigateNow(targets, title, m, tourId, style = null)
}

/** Starts navigation; on error shows a toast, otherwise pops back to the root screen. */
fun CarContext.navigateNow(targets: List<Waypoint>, title: String, mode: String, tourId: Long?, style: String?) {
    val err = this.navigator.start(targets, title, mode, tourId, style)
    if (err != null) {
        CarToast.makeText(this, tr(err), CarToast.LENGTH_LONG).show()
    } else {
        // Pops only on success, so after an error the user stays on the current screen with the
        // toast.
        getCarService(ScreenManager::class.java).popToRoot()
    }
}

/** Distance with a unit that fits its size: whole km, km with one decimal, or meters rounded down to 10. */
fun carDistance(meters: Double): Distance = when {
    // For example 12345 m shows as whole km, while 1500 m shows as 1.5 km.
    meters >= 10_000 -> Distance.create(meters / 1000, Distance.UNIT_KILOMETERS)
    meters >= 1_000 -> Distance.create(meters / 1000, Distance.UNIT_KILOMETERS_P1)
    else -> Distance.create(((meters / 10).toInt() * 10).toDouble(), Distance.UNIT_METERS)
}

/** Row text whose leading character is replaced by a DistanceSpan rendered by the host. Without a
 *  distance only the translated rest is returned. */
fun textWithDistance(meters: Double?, rest: String): CharSequence {
    if (meters == null) return tr(rest)
    // Index 0 is a placeholder space that the span replaces, so the text must be non-empty. With
    // an empty rest it is a lone space, otherwise the separator follows.
    val s = SpannableString(if (rest.isEmpty()) " " else "  ·  ${tr(rest)}")
    s.setSpan(DistanceSpan.create(carDistance(meters)), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    return s
}

fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double =
    Navigator.distance(lat1, lng1, lat2, lng2)
