/*
 * Holds the UI's text formatting, vehicle-mode tables and intent launchers. The formatters turn
 * raw values such as metres, seconds, ISO-8601 instants and speeds into short Hungarian display
 * strings, and return null or a placeholder when there is no data. The date pattern and number
 * locale are read again from I18n on every call, so a change of language applies at once.
 * TRAVEL_MODES supplies each mode's icon, label and Google Maps travel codes to the tour
 * summaries, navigation and directions links. The vehicle picker combines VEHICLE_GROUPS,
 * LEGACY_MODES and LEGACY_GROUP.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import hu.dorretro.ridershare.I18n
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.Waypoint
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/** Travel modes with their Google Maps directions equivalent. */
val TRAVEL_MODES: Map<String, TravelMode> = linkedMapOf(
    "bike" to TravelMode("🚲", "kerékpár", "bicycling", "b", "Kerékpárutak, mellékutak"),
    "car" to TravelMode("🏍️", "autó / motor / L7e", "driving", "d", "Korlátozás nélkül – autópályán és autóúton is"),
    "fast" to TravelMode("🛣️", "gyors", "driving", "d", "A leggyorsabb út, autópályával"),
    "curvy" to TravelMode("🌀", "kanyargós élményút", "driving", "d", "Kanyargós mellékutak, az egyenes főutakat kerüli"),
    "adventure" to TravelMode("🏕️", "adventure", "driving", "d", "Földút, murva előnyben, autópálya nélkül"),
    "enduro" to TravelMode("🏁", "enduro", "driving", "d", "Mindenhol mehet: autópályán és földúton is"),
    "offroad" to TravelMode("🚙", "4×4 terepjáró", "driving", "d", "Mindenhol, a legrosszabb földúton is"),
    "quad" to TravelMode("🚜", "T3b quad / UTV", "driving", "d", "Autópálya és autóút nélkül (T3b: a KRESZ szerint tilos), földúton is"),
    "foot" to TravelMode("🚶", "gyalog", "walking", "w", "Gyalogutak"),
    "tank" to TravelMode("🎯", "T-72 tank", "driving", "d", "Légvonalban, nyílegyenesen a célig"),
)

/** Motorway-capable modes and their display labels. */
private val MOTORWAY_MODES: Map<String, String> = mapOf(
    "car" to "Autó / motor / L7e",
    "fast" to "Gyors",
    "enduro" to "Enduro",
)

/** One-tap route styles, in screen order. */
val ROUTE_STYLES = listOf(
    RouteStyle("offroad", "🌲", "Offroad, amíg lehet", "Földút, murva, terep, ameddig csak lehet"),
    RouteStyle("mixed", "⚖️", "50/50", "Fele terep, fele aszfalt"),
    RouteStyle("fast", "⚡", "Leggyorsabb", "A leggyorsabb út a járművel"),
)

/** Vehicle groups for the picker sections; null key = ungrouped. */
val VEHICLE_GROUPS: List<Pair<String?, List<String>>> = listOf(
    null to listOf("car", "quad", "bike", "foot", "tank"),
)

/**
 * Maps a mode key to a picker vehicle through currentMode, so a tour saved as "adventure" shows as
 * "quad". Keys that are not listed pass through unchanged.
 */
val LEGACY_MODES: Map<String, String> = mapOf(
    "fast" to "car", "curvy" to "car", "adventure" to "quad",
    "enduro" to "car", "offroad" to "car")

private val LEGACY_GROUP: Map<String, Int> = emptyMap()

private val LOCALE: Locale
    get() = I18n.locale

/**
 * The formatter is rebuilt on every read, so the pattern follows whichever language is current.
 */
private val DATE_FMT: DateTimeFormatter
    get() = DateTimeFormatter.ofPattern(
        if (I18n.lang == "hu") "yyyy. MMM d., HH:mm" else "d MMM yyyy, HH:mm",
        LOCALE,
    )

/**
 * Keeps the first letter of at most two words, so "  anna  kiss béla" gives "AK". A blank name
 * gives an empty string.
 */
fun initials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1) }.uppercase()

/**
 * An unparseable colour string gives the fixed opaque ARGB default and does not throw.
 */
fun parseColor(hex: String): Int = runCatching { Color.parseColor(hex) }.getOrDefault(0xFF4363D8.toInt())

/**
 * Example: 123456 m gives "123 km", and 1534 m gives "1.5 km" with the locale's decimal separator.
 * 999.6 m rounds to "1000 m" because only values of 1000 or more switch to kilometres.
 */
fun formatDistance(meters: Double?): String? = when {
    meters == null -> null
    meters >= 100_000 -> "${(meters / 1000).roundToInt()} km"
    meters >= 1000 -> String.format(LOCALE, "%.1f km", meters / 1000)
    else -> "${meters.roundToInt()} m"
}

/**
 * Rounds to whole minutes before splitting, so 5430 s (90.5 min) becomes 91 and gives "1 ó 31 p".
 * Anything under 30 s gives "0 perc".
 */
fun formatDuration(seconds: Double?): String? = seconds?.let {
    val total = (it / 60).roundToInt()
    val h = total / 60
    val m = total % 60
    if (h > 0) "$h ó $m p" else "$m perc"
}

/**
 * A null value and an unparseable value both give the same "no time" placeholder. Instant.parse
 * needs a full instant with an offset, such as a trailing Z.
 */
fun formatDate(iso: String?): String {
    if (iso == null) return "nincs időpont"
    return runCatching {
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(DATE_FMT)
    }.getOrElse { "nincs időpont" }
}

/**
 * A bad timestamp counts as 0 s. Future times are clamped to 0, so both show "most". For example,
 * 7300 s ago gives "2 órája".
 */
fun formatAgo(iso: String): String {
    val sec = runCatching {
        Duration.between(Instant.parse(iso), Instant.now()).seconds
    }.getOrDefault(0L).coerceAtLeast(0)
    return when {
        sec < 60 -> "most"
        sec < 3600 -> "${sec / 60} perce"
        else -> "${sec / 3600} órája"
    }
}

/**
 * Multiplies by 3.6 to convert m/s to km/h, so 5.0 gives "18 km/h".
 */
fun formatSpeed(loc: RiderLocation): String? =
    loc.speed?.let { "${(it * 3.6).roundToInt()} km/h" }

/**
 * A null or unknown key falls back to the bike entry, so callers always get a TravelMode.
 */
fun travelMode(mode: String?): TravelMode = TRAVEL_MODES[mode] ?: TRAVEL_MODES.getValue("bike")

/**
 * Warning for a quad (T3b) rider on a tour planned with a motorway-capable mode.
 * Null = no warning.
 */
fun t3bWarning(tourMode: String?, myMode: String?): String? {
    // The warning needs both a quad rider and a motorway-capable tour mode.
    if (myMode != "quad") return null
    // Only tour modes listed in MOTORWAY_MODES warn, so a "curvy" tour gives no warning.
    val label = MOTORWAY_MODES[tourMode] ?: return null
    return "⚠ Ez a túra „$label” profillal készült: autópályát, autóutat is tartalmazhat, amelyen a KRESZ szerint T3b járművel (quad / UTV) nem szabad közlekedni. Ellenőrizd az útvonalat!"
}

/** One line summary for a tour row: mode + date + stats. */
fun tourSummary(tour: Tour): String {
    val mode = travelMode(tour.mode)
    val parts = listOf(
        "${mode.icon} ${mode.label}",
        formatDate(tour.startsAt),
        formatDistance(tour.route?.distance),
        formatDuration(tour.route?.duration)?.let { "kb. $it" },
        "${tour.waypoints.size} pont",
    )
    // Missing distance or duration is dropped, while the date entry is always present because
    // formatDate never returns null.
    return parts.filterNotNull().joinToString(" · ")
}

/**
 * Opens turn-by-turn navigation to the target in the Google Maps app, via the
 * google.navigation: deep link. Falls back to a generic geo: intent if that
 * can't be started.
 */
fun openNavigation(context: Context, lat: Double, lng: Double, mode: String = "bike") {
    // The one-letter nav code goes into the navigation link. The geo: URI asks a generic map app
    // for the same point.
    val navUri = Uri.parse("google.navigation:q=$lat,$lng&mode=${travelMode(mode).nav}")
    val fallback = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
    try {
        // startActivity throws when no app handles the link, and that triggers the fallback. A
        // failure of the fallback is ignored.
        context.startActivity(Intent(Intent.ACTION_VIEW, navUri))
    } catch (_: Throwable) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, fallback)) }
    }
}

/** Shows a whole tour as a Google Maps directions plan. */
fun openTourDirections(context: Context, tour: Tour) {
    val wps = tour.waypoints
    // Without waypoints there is no destination, so nothing is opened.
    if (wps.isEmpty()) return
    fun fmt(w: Waypoint) = "${w.lat},${w.lng}"
    val uri = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
        .appendQueryParameter("api", "1")
        .appendQueryParameter("travelmode", travelMode(tour.mode).gmaps)
        .appendQueryParameter("destination", fmt(wps.last()))
        .apply {
            // Example with four points: origin is point 0, points 1 and 2 are joined with "|" as
            // waypoints, and destination is point 3. With a single point only a destination is
            // sent.
            if (wps.size > 1) appendQueryParameter("origin", fmt(wps.first()))
            if (wps.size > 2) appendQueryParameter(
                "waypoints",
                wps.subList(1, wps.size - 1).joinToString("|") { fmt(it) },
            )
        }
        .build()
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

/** Share sheet with the invite code. */
fun shareInvite(context: Context, groupName: String, code: String, serverUrl: String) {
    val text = "Csatlakozz a(z) „$groupName” csapathoz a DirtPingen!\n" +
        "Meghívókód: $code\n$serverUrl"
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
            "Meghívó küldése",
        ),
    )
}

/**
 * Returns null for a null or unknown id.
 */
fun routeStyle(id: String?): RouteStyle? = ROUTE_STYLES.firstOrNull { it.id == id }

/** Route styles apply to every mode except bike, foot and tank. */
fun styleApplies(mode: String): Boolean = mode !in setOf("bike", "foot", "tank")

fun currentMode(mode: String): String = LEGACY_MODES[mode] ?: mode

fun vehicleList(current: String?): List<Triple<String?, String, TravelMode>> =
    VEHICLE_GROUPS.flatMapIndexed { gi, (title, keys) ->
        val list = if (current != null && LEGACY_GROUP[current] == gi) keys + current else keys
        // Only the first entry of each group carries the group title, so the picker prints each
        // section heading once. The current mode is appended to a group only when LEGACY_GROUP
        // maps it to that group's index.
        list.mapIndexed { j, k -> Triple(if (j == 0) title else null, k, travelMode(k)) }
    }

/** Opens the URL in the system browser, ignoring failures. */
fun openUrl(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
