/*
 * STAND-IN (part of stubs/server): tours and their decision cards, rides, records and the
 * leaderboard, and the routing helpers (routes through the given points, loops, fuel stations,
 * place search) of RiderShare's server. Routes are straight legs: the stand-in has no road map.
 */
package stub.server

import java.time.Duration
import java.time.Instant
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** km/h of each travel mode, for route durations. */
private val SPEEDS = mapOf("bike" to 18.0, "car" to 70.0, "fast" to 90.0, "curvy" to 60.0, "adventure" to 45.0,
    "enduro" to 50.0, "offroad" to 35.0, "quad" to 40.0, "foot" to 5.0, "tank" to 30.0)

private val ROUTE_OPTIONS = listOf("avoidMotorways" to "Autópálya kerülése", "avoidTolls" to "Fizetős utak kerülése",
    "preferUnpaved" to "Földutak előnyben", "avoidFerries" to "Komp kerülése")

/** Which number in a ride's stats a record kind ranks, and where the stats say it happened. */
private val RECORD_STATS = mapOf("speed" to "maxSpeedKmh", "accel" to "maxAccelG", "brake" to "maxBrakeG", "lateral" to "maxLateralG")

class Tour(val id: Long, val groupId: Long, val createdBy: Long, val createdAt: String, var fields: JsonObject)

class Ride(val id: Long, val userId: Long, val uid: String, var name: String, var points: List<List<Double>>,
           var stats: JsonObject?, var final: Boolean)

class Station(val id: String, val name: String, val lat: Double, val lng: Double, val brand: String?, val fuels: List<String>)

class TourRequest(val id: Long, val kind: String, val tourId: Long, val userId: Long, val proposal: JsonObject?,
                  var status: String = "pending")

fun bearing(a: List<Double>, b: List<Double>): Double {
    val dl = Math.toRadians(b[1] - a[1])
    val y = sin(dl) * cos(Math.toRadians(b[0]))
    val x = cos(Math.toRadians(a[0])) * sin(Math.toRadians(b[0])) - sin(Math.toRadians(a[0])) * cos(Math.toRadians(b[0])) * cos(dl)
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

fun length(points: List<List<Double>>) = points.zipWithNext { a, b -> distance(a[0], a[1], b[0], b[1]) }.sum()

/** The point [m] metres from [p] towards [deg]. */
fun move(p: List<Double>, deg: Double, m: Double) = listOf(
    p[0] + m * cos(Math.toRadians(deg)) / 111_320.0,
    p[1] + m * sin(Math.toRadians(deg)) / (111_320.0 * cos(Math.toRadians(p[0]))),
)

/** Metres from [p] to the nearest point of [line], and how far along the line that point lies. */
fun offset(p: List<Double>, line: List<List<Double>>): Pair<Double, Double> {
    var best = Double.MAX_VALUE to 0.0
    var along = 0.0
    line.forEachIndexed { i, q ->
        if (i > 0) along += distance(line[i - 1][0], line[i - 1][1], q[0], q[1])
        val d = distance(p[0], p[1], q[0], q[1])
        if (d < best.first) best = d to along
    }
    return best
}

/** A route through [points] as straight legs, with a step at the start, at each turn and at the end. */
fun route(points: List<List<Double>>, mode: String?): Map<String, Any?> {
    val speed = SPEEDS[mode] ?: 50.0
    val seconds = { m: Double -> m / 1000.0 / speed * 3600 }
    val steps = points.mapIndexed { i, p ->
        val next = points.getOrNull(i + 1)
        val legM = next?.let { distance(p[0], p[1], it[0], it[1]) } ?: 0.0
        val (type, modifier) = when (i) {
            0 -> "depart" to null
            points.lastIndex -> "arrive" to null
            else -> {
                val delta = ((bearing(p, next!!) - bearing(points[i - 1], p) + 540) % 360) - 180
                val side = if (delta > 0) "right" else "left"
                val abs = kotlin.math.abs(delta)
                "turn" to when { abs < 15 -> "straight"; abs < 60 -> "slight $side"; abs < 120 -> side; abs < 160 -> "sharp $side"; else -> "uturn" }
            }
        }
        mapOf("lat" to p[0], "lng" to p[1], "type" to type, "modifier" to modifier, "distance" to legM,
            "duration" to seconds(legM), "leg" to maxOf(0, minOf(i, points.lastIndex - 1)))
    }
    val metres = length(points)
    // Each leg is drawn as a line of points about 50 m apart, as a router's shape is.
    val shape = points.zipWithNext().flatMap { (a, b) ->
        val n = maxOf(1, (distance(a[0], a[1], b[0], b[1]) / 50).toInt())
        (0 until n).map { i -> a.zip(b) { x, y -> x + (y - x) * i / n } }
    } + listOfNotNull(points.lastOrNull())
    return mapOf("geometry" to shape, "distance" to metres, "duration" to seconds(metres), "steps" to steps)
}

fun JsonElement?.points(): List<List<Double>> = (this as? JsonArray).orEmpty().mapNotNull { p ->
    when (p) {
        is JsonObject -> listOfNotNull(p["lat"]?.jsonPrimitive?.doubleOrNull, p["lng"]?.jsonPrimitive?.doubleOrNull).takeIf { it.size == 2 }
        is JsonArray -> p.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }.takeIf { it.size >= 2 }
        else -> null
    }
}

/** Track, route and way points of a GPX file, with the heights it gives. */
fun parseGpx(gpx: String): Triple<List<List<Double>>, List<Map<String, Any?>>, String?> {
    val point = Regex("<(trkpt|rtept|wpt)\\b([^>]*?)(/>|>(.*?)</\\1>)", RegexOption.DOT_MATCHES_ALL)
    val attr = { s: String, name: String -> Regex("\\b$name=\"([-0-9.]+)\"").find(s)?.groupValues?.get(1)?.toDoubleOrNull() }
    val tag = { s: String, name: String -> Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(s)?.groupValues?.get(1)?.trim() }
    val track = mutableListOf<List<Double>>()
    val marks = mutableListOf<Map<String, Any?>>()
    point.findAll(gpx).forEach { m ->
        val lat = attr(m.groupValues[2], "lat") ?: return@forEach
        val lng = attr(m.groupValues[2], "lon") ?: return@forEach
        val inner = m.groupValues[4]
        if (m.groupValues[1] == "wpt") marks += mapOf("lat" to lat, "lng" to lng, "name" to tag(inner, "name").orEmpty())
        else track += listOfNotNull(lat, lng, tag(inner, "ele")?.toDoubleOrNull())
    }
    return Triple(track, marks, tag(gpx.substringBefore("<trkpt").substringBefore("<rtept"), "name"))
}

fun StubServer.tours() {
    val tours = LinkedHashMap<Long, Tour>()
    val likes = HashMap<Long, MutableMap<Long, Boolean>>()       // tour → user → up?
    val favorites = HashMap<Long, MutableSet<Long>>()            // user → tours
    val requests = LinkedHashMap<Long, TourRequest>()
    val rides = LinkedHashMap<Long, Ride>()
    val stations = LinkedHashMap<String, Station>()
    val gaps = mutableListOf<JsonElement>()

    fun Tour.str(key: String) = fields[key].content()
    fun Tour.waypoints() = fields["waypoints"] as? JsonArray ?: JsonArray(emptyList())
    /** The tour's line as its clients get it: the stored route's, else the route planned through the waypoints. */
    @Suppress("UNCHECKED_CAST")
    fun Tour.geometry(): List<List<Double>> = (fields["route"] as? JsonObject)?.get("geometry").points()
        .ifEmpty { route(waypoints().points(), str("mode"))["geometry"] as List<List<Double>> }
    fun tourJson(t: Tour, viewer: Long): Map<String, Any?> {
        val votes = likes[t.id].orEmpty()
        return mapOf(
            "id" to t.id, "groupId" to t.groupId, "createdBy" to t.createdBy, "name" to t.str("name").orEmpty(),
            "description" to t.str("description").orEmpty(), "mode" to (t.str("mode") ?: "bike"), "startsAt" to t.str("startsAt"),
            "expiresAt" to t.str("expiresAt"), "waypoints" to t.waypoints(), "createdAt" to t.createdAt,
            "route" to ((t.fields["route"] as? JsonObject) ?: route(t.waypoints().points(), t.str("mode"))),
            "options" to t.fields["options"], "style" to t.str("style"),
            "likes" to votes.count { it.value }, "dislikes" to votes.count { !it.value }, "likedByMe" to (votes[viewer] == true),
            "favorite" to (t.id in favorites[viewer].orEmpty()), "groupName" to groups[t.groupId]?.name,
        )
    }
    fun Call.tour(id: Long = id()) = (tours[id] ?: throw Fail(404, "Nincs ilyen túra")).also { memberOf(group(it.groupId)) }
    fun Call.mayEdit(t: Tour) = t.createdBy == user.id || groups[t.groupId]?.ownerId == user.id
    fun Call.tourFields(base: JsonObject = JsonObject(emptyMap())): JsonObject {
        val merged = JsonObject(base + body.filterKeys { it in TOUR_KEYS })
        if (merged["name"].content().isNullOrBlank()) throw Fail(400, "Hiányzó mező: name")
        if (merged["waypoints"].points().isEmpty() && (merged["route"] as? JsonObject)?.get("geometry").points().isEmpty())
            throw Fail(400, "Legalább egy útpont kell")
        return merged
    }
    fun likeJson(t: Tour, viewer: Long) = likes[t.id].orEmpty().let { v ->
        mapOf("id" to t.id, "likes" to v.count { it.value }, "dislikes" to v.count { !it.value }, "likedByMe" to (v[viewer] == true))
    }
    fun requestCard(r: TourRequest): Map<String, Any?> {
        val t = tours[r.tourId]
        val card = mapOf("id" to r.id, "tourId" to r.tourId, "tourName" to t?.str("name").orEmpty(), "groupId" to t?.groupId,
            "userId" to r.userId, "status" to r.status) +
            if (r.kind == "edit") mapOf("changes" to r.proposal!!.keys.filter { t == null || r.proposal[it] != t.fields[it] }) else emptyMap()
        return mapOf((if (r.kind == "edit") "editRequest" else "deleteRequest") to card)
    }
    fun Call.request(kind: String, t: Tour, proposal: JsonObject?): Map<String, Any?> {
        val r = TourRequest(newId(), kind, t.id, user.id, proposal).also { requests[it.id] = it }
        val what = if (kind == "edit") "módosítaná" else "törölné"
        post(null, user, "${user.name} $what a túrát: ${t.str("name")}", toUserId = t.createdBy) { requestCard(r) }
        return mapOf("requested" to true, "creatorName" to accounts[t.createdBy]?.name)
    }
    fun Call.decide(kind: String): Pair<TourRequest, Tour?> {
        val r = requests[id()]?.takeIf { it.kind == kind } ?: throw Fail(404, "Nincs ilyen kérés")
        val t = tours[r.tourId]
        if (t != null && !mayEdit(t)) throw Fail(403, "Csak a túra készítője dönthet")
        if (r.status != "pending") throw Fail(409, "Erről a kérésről már döntöttek")
        r.status = when (params[1]) { "accept" -> "accepted"; "decline" -> "declined"; else -> throw Fail(404, "Nincs ilyen döntés") }
        return r to t
    }
    fun decisionMessage(r: TourRequest, from: Account, name: String?): Map<String, Any?> {
        val verdict = if (r.status == "accepted") "elfogadta" else "elutasította"
        return messageJson(post(null, from, "${from.name} $verdict a kérésedet: ${name.orEmpty()}", toUserId = r.userId, system = true) { requestCard(r) })
    }

    route("GET", "/api/groups/{}/tours") { val g = memberOf(group()); tours.values.filter { it.groupId == g.id }.map { tourJson(it, user.id) } }
    route("POST", "/api/groups/{}/tours") {
        val g = memberOf(group())
        Tour(newId(), g.id, user.id, now(), tourFields()).also { tours[it.id] = it }.let { tourJson(it, user.id) }
    }
    route("PUT", "/api/tours/{}") {
        val t = tour()
        if (!mayEdit(t)) return@route request("edit", t, tourFields(t.fields))
        t.fields = tourFields(t.fields)
        tourJson(t, user.id)
    }
    route("DELETE", "/api/tours/{}") {
        val t = tour()
        if (!mayEdit(t)) return@route request("delete", t, null)
        tours.remove(t.id)
        mapOf("ok" to true)
    }
    route("GET", "/api/tour-edit-requests/{}") {
        val r = requests[id()]?.takeIf { it.kind == "edit" } ?: throw Fail(404, "Nincs ilyen kérés")
        val t = tours[r.tourId]?.takeIf { mayEdit(it) || r.userId == user.id } ?: throw Fail(404, "Nincs ilyen túra")
        val p = r.proposal!!
        mapOf("id" to r.id, "tourId" to t.id, "tourName" to t.str("name"), "status" to r.status,
            "changes" to p.keys.filter { p[it] != t.fields[it] }, "original" to tourJson(t, user.id),
            "proposal" to mapOf("name" to p["name"].content().orEmpty(), "waypoints" to p["waypoints"],
                "route" to ((p["route"] as? JsonObject) ?: route(p["waypoints"].points(), p["mode"].content()))))
    }
    route("POST", "/api/tour-edit-requests/{}/{}") {
        val (r, t) = decide("edit")
        if (r.status == "accepted" && t != null) t.fields = r.proposal!!
        mapOf("id" to r.id, "tourId" to r.tourId, "status" to r.status, "tour" to t?.let { tourJson(it, user.id) },
            "message" to decisionMessage(r, user, t?.str("name")))
    }
    route("POST", "/api/tour-delete-requests/{}/{}") {
        val (r, t) = decide("delete")
        if (r.status == "accepted" && t != null) tours.remove(t.id)
        mapOf("id" to r.id, "tourId" to r.tourId, "status" to r.status, "message" to decisionMessage(r, user, t?.str("name")))
    }
    route("PUT", "/api/tours/{}/like") { val t = tour(); likes.getOrPut(t.id) { HashMap() }[user.id] = true; likeJson(t, user.id) }
    route("DELETE", "/api/tours/{}/like") { val t = tour(); likes[t.id]?.remove(user.id); likeJson(t, user.id) }
    route("POST", "/api/tours/{}/rating") {
        val t = tour()
        val up = when (str("rating")) { "up" -> true; "down" -> false; else -> throw Fail(400, "Hibás értékelés") }
        likes.getOrPut(t.id) { HashMap() }[user.id] = up
        likeJson(t, user.id) + mapOf("on" to true, "count" to likes.getValue(t.id).count { it.value == up },
            "yourRating" to str("rating"))
    }
    route("PUT", "/api/tours/{}/favorite") { val t = tour(); favorites.getOrPut(user.id) { HashSet() } += t.id; mapOf("id" to t.id, "favorite" to true) }
    route("DELETE", "/api/tours/{}/favorite") { val t = tour(); favorites[user.id]?.remove(t.id); mapOf("id" to t.id, "favorite" to false) }
    route("PUT", "/api/tours/{}/expiry") {
        val t = tour()
        if (!mayEdit(t)) throw Fail(403, "Csak a túra készítője állíthatja")
        val at = str("expiresAt")?.also { runCatching { Instant.parse(it) }.getOrElse { throw Fail(400, "Hibás időpont") } }
        t.fields = JsonObject(t.fields + ("expiresAt" to (at?.let { JsonPrimitive(it) } ?: JsonNull)))
        tourJson(t, user.id)
    }
    route("POST", "/api/groups/{}/tours/gpx") {
        val g = memberOf(group())
        val (track, marks, gpxName) = parseGpx(text("gpx"))
        if (track.isEmpty() && marks.isEmpty()) throw Fail(400, "A GPX-ben nincs pont")
        val line = track.ifEmpty { marks.map { listOf(it["lat"] as Double, it["lng"] as Double) } }
        val waypoints = marks.ifEmpty { listOf(line.first(), line.last()).map { mapOf("lat" to it[0], "lng" to it[1]) } }
        val mode = str("mode") ?: "bike"
        val fields = json(mapOf("name" to (str("name") ?: gpxName ?: "GPX túra"), "mode" to mode, "waypoints" to waypoints,
            "route" to route(line, mode))) as JsonObject
        Tour(newId(), g.id, user.id, now(), fields).also { tours[it.id] = it }.let { tourJson(it, user.id) }
    }
    route("GET", "/api/tours/{}/elevation") {
        val line = tour().geometry()
        if (line.size < 2) return@route JsonNull
        var along = 0.0
        val heights = line.map { it.getOrElse(2) { 0.0 } }
        val points = line.mapIndexed { i, p ->
            if (i > 0) along += distance(line[i - 1][0], line[i - 1][1], p[0], p[1])
            listOf(along / 1000.0, heights[i])
        }
        val rises = heights.zipWithNext { a, b -> b - a }
        mapOf("distance" to along / 1000.0, "ascent" to rises.filter { it > 0 }.sum().roundToInt(),
            "descent" to -rises.filter { it < 0 }.sum().roundToInt(), "min" to heights.min().roundToInt(),
            "max" to heights.max().roundToInt(), "points" to points)
    }

    // -- rides, records, leaderboard --------------------------------------------------------
    fun rideJson(r: Ride) = mapOf(
        "id" to r.id, "name" to r.name, "startedAt" to r.points.firstOrNull()?.let { Instant.ofEpochMilli(it[2].toLong()).toString() }.orEmpty(),
        "endedAt" to r.points.lastOrNull()?.let { Instant.ofEpochMilli(it[2].toLong()).toString() }.orEmpty(),
        "distanceKm" to length(r.points) / 1000.0, "points" to r.points, "stats" to r.stats,
    )
    fun Call.ride() = rides[id()]?.takeIf { it.userId == user.id } ?: throw Fail(404, "Nincs ilyen út")
    route("POST", "/api/me/rides") {
        val uid = text("uid")
        val points = body["points"].points().filter { it.size >= 3 }
        val r = rides.values.firstOrNull { it.userId == user.id && it.uid == uid }
            ?: Ride(newId(), user.id, uid, "", points, null, false).also { rides[it.id] = it }
        if (r.final) throw Fail(409, "Ez az út már lezárult")
        r.points = points
        r.stats = body["stats"] as? JsonObject
        r.final = bool("final") ?: false
        if (r.name.isEmpty()) r.name = "Út " + (points.firstOrNull()?.let { Instant.ofEpochMilli(it[2].toLong()).toString().take(10) } ?: "")
        null
    }
    route("GET", "/api/me/rides") { rides.values.filter { it.userId == user.id }.sortedByDescending { it.points.firstOrNull()?.get(2) }.map { rideJson(it) } }
    route("GET", "/api/me/rides/{}") { rideJson(ride()) }
    route("GET", "/api/me/rides/{}/gpx") {
        val r = ride()
        val points = r.points.joinToString("\n") {
            "      <trkpt lat=\"${it[0]}\" lon=\"${it[1]}\"><time>${Instant.ofEpochMilli(it[2].toLong())}</time></trkpt>"
        }
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"RiderShare\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n" +
            "  <trk>\n    <name>${r.name.replace("&", "&amp;").replace("<", "&lt;")}</name>\n    <trkseg>\n$points\n    </trkseg>\n  </trk>\n</gpx>\n"
    }
    route("PUT", "/api/me/rides/{}") { ride().also { it.name = text("name") }.let { rideJson(it) } }
    route("DELETE", "/api/me/rides/{}") { rides.remove(ride().id); null }
    route("POST", "/api/me/rides/merge") {
        val ids = (body["ids"] as? JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.longOrNull }
        val parts = ids.map { rides[it]?.takeIf { r -> r.userId == user.id } ?: throw Fail(404, "Nincs ilyen út") }
        if (parts.size < 2) throw Fail(400, "Legalább két út kell")
        val first = parts.first()
        first.points = parts.flatMap { it.points }.sortedBy { it[2] }
        str("name")?.let { first.name = it }
        parts.drop(1).forEach { rides.remove(it.id) }
        rideJson(first)
    }
    route("POST", "/api/me/rides/{}/tour") {
        val r = ride()
        val g = memberOf(group(long("groupId") ?: throw Fail(400, "Hiányzó mező: groupId")))
        val line = r.points.map { listOf(it[0], it[1]) }
        val fields = json(mapOf("name" to (str("name") ?: r.name), "description" to str("description").orEmpty(), "mode" to "bike",
            "waypoints" to listOf(line.first(), line.last()).map { mapOf("lat" to it[0], "lng" to it[1]) },
            "route" to route(line, "bike") + ("track" to true))) as JsonObject
        Tour(newId(), g.id, user.id, now(), fields).also { tours[it.id] = it }.let { tourJson(it, user.id) }
    }
    route("GET", "/api/leaderboard") {
        val period = query["period"] ?: "week"
        val since = when (period) {
            "week" -> Instant.now().minus(Duration.ofDays(7)); "month" -> Instant.now().minus(Duration.ofDays(30))
            "year" -> Instant.now().minus(Duration.ofDays(365)); "day" -> Instant.now().minus(Duration.ofDays(1)); else -> Instant.EPOCH
        }
        val km = rides.values.filter { (it.points.firstOrNull()?.get(2) ?: 0.0) >= since.toEpochMilli() && accounts[it.userId]?.leaderboard == true }
            .groupBy { it.userId }.mapValues { (_, rs) -> rs.sumOf { length(it.points) } / 1000.0 }
        val rows = km.entries.sortedByDescending { it.value }.mapIndexed { i, (uid, v) ->
            val a = accounts.getValue(uid)
            mapOf("rank" to i + 1, "userId" to uid, "name" to a.name, "color" to a.color, "avatarUrl" to a.avatarUrl, "km" to v)
        }
        mapOf("period" to period, "since" to since.toString(), "rows" to rows)
    }
    /** Every record of [kind] on the rides: (rider, value, [lat, lng], jump). */
    fun marks(kind: String): List<Triple<Long, Double, Map<String, Any?>>> = rides.values.flatMap { r ->
        val stats = r.stats ?: return@flatMap emptyList()
        if (kind.startsWith("jump")) (stats["jumpList"] as? JsonArray).orEmpty().map { it.jsonObject }.map { j ->
            val d = { k: String -> j[k]?.jsonPrimitive?.doubleOrNull }
            Triple(r.userId, (if (kind == "jumpLength") d("lengthM") else d("heightM") ?: d("air")) ?: 0.0, mapOf("lat" to d("lat"), "lng" to d("lng"), "heightM" to d("heightM"),
                "lengthM" to d("lengthM"), "airS" to d("air"), "speedKmh" to d("speedKmh")))
        } else {
            val value = stats[RECORD_STATS[kind] ?: return@flatMap emptyList()]?.jsonPrimitive?.doubleOrNull ?: return@flatMap emptyList()
            val at = (stats["where"] as? JsonObject)?.get(kind).points().singleOrNull() ?: r.points.firstOrNull() ?: return@flatMap emptyList()
            listOf(Triple(r.userId, value, mapOf("lat" to at[0], "lng" to at[1])))
        }
    }.filter { it.third["lat"] != null && it.third["lng"] != null }
    fun Call.records(kind: String, radius: Double, near: (Double, Double) -> Boolean): Map<String, Any?> {
        val found = marks(kind).filter { near(it.third["lat"] as Double, it.third["lng"] as Double) }
        val best = found.groupBy { it.first }.map { (_, l) -> l.maxBy { it.second } }.sortedByDescending { it.second }
        val rows = best.mapIndexed { i, (uid, v, at) ->
            val a = accounts[uid]
            mapOf("rank" to i + 1, "user" to mapOf("id" to uid, "name" to a?.name.orEmpty(), "color" to (a?.color ?: "#888888"),
                "avatarUrl" to a?.avatarUrl), "me" to (uid == user.id), "value" to v) + at
        }
        val jumps = marks("jump").filter { near(it.third["lat"] as Double, it.third["lng"] as Double) }
        return mapOf("kind" to kind, "radius" to radius, "total" to rows.size, "top" to rows.take(10), "me" to rows.firstOrNull { it["me"] == true },
            "onBoard" to user.leaderboard, "summary" to mapOf("jumps" to jumps.size, "riders" to jumps.map { it.first }.distinct().size,
                "spots" to jumps.map { (it.third["lat"] as Double * 2000).roundToInt() to (it.third["lng"] as Double * 2000).roundToInt() }.distinct().size,
                "bestHeightM" to jumps.mapNotNull { it.third["heightM"] as Double? }.maxOrNull(),
                "bestLengthM" to jumps.mapNotNull { it.third["lengthM"] as Double? }.maxOrNull()))
    }
    route("GET", "/api/records") {
        val lat = q("lat") ?: throw Fail(400, "Hiányzó mező: lat")
        val lng = q("lng") ?: throw Fail(400, "Hiányzó mező: lng")
        val radius = q("radius") ?: 5000.0
        records(query["kind"] ?: "jump", radius) { a, b -> distance(lat, lng, a, b) <= radius }
    }
    route("GET", "/api/tours/{}/records") {
        val line = tour().geometry()
        records(query["kind"] ?: "jump", 200.0) { a, b -> offset(listOf(a, b), line).first <= 200.0 }
    }
    route("GET", "/api/jump-spots") {
        user
        val box = { lat: Double, lng: Double -> lat in (q("minLat") ?: -90.0)..(q("maxLat") ?: 90.0) && lng in (q("minLng") ?: -180.0)..(q("maxLng") ?: 180.0) }
        marks("jump").filter { box(it.third["lat"] as Double, it.third["lng"] as Double) }
            .groupBy { (it.third["lat"] as Double * 2000).roundToInt() to (it.third["lng"] as Double * 2000).roundToInt() }.values.map { spot ->
                mapOf("lat" to spot.map { it.third["lat"] as Double }.average(), "lng" to spot.map { it.third["lng"] as Double }.average(),
                    "jumps" to spot.size, "riders" to spot.map { it.first }.distinct().size,
                    "bestHeightM" to (spot.mapNotNull { it.third["heightM"] as Double? }.maxOrNull() ?: 0.0),
                    "bestLengthM" to (spot.mapNotNull { it.third["lengthM"] as Double? }.maxOrNull() ?: 0.0))
            }
    }

    // -- routing helpers --------------------------------------------------------------------
    route("POST", "/api/route") {
        user
        val points = body["waypoints"].points()
        if (points.size < 2) throw Fail(400, "Legalább két útpont kell")
        route(points, str("mode"))
    }
    route("GET", "/api/route/options") { user; ROUTE_OPTIONS.map { mapOf("id" to it.first, "label" to it.second) } }
    route("POST", "/api/route/loop") {
        user
        val start = listOfNotNull(body["start"]?.jsonObject?.get("lat")?.jsonPrimitive?.doubleOrNull,
            body["start"]?.jsonObject?.get("lng")?.jsonPrimitive?.doubleOrNull).takeIf { it.size == 2 } ?: throw Fail(400, "Hiányzó mező: start")
        val km = num("distanceKm")?.takeIf { it > 0 } ?: throw Fail(400, "Hibás táv")
        // An equilateral triangle through the start whose sides add up to the asked length.
        val side = km * 1000 / 3
        val heading = ((int("direction") ?: 0) + 120.0 * (int("variant") ?: 0)) % 360
        val a = move(start, heading, side)
        val b = move(a, heading + 120, side)
        val points = listOf(start, a, b, start)
        mapOf("route" to route(points, str("mode")), "waypoints" to points.map { mapOf("lat" to it[0], "lng" to it[1]) })
    }
    route("POST", "/stub/fuel") {
        Station(text("id"), text("name"), num("lat") ?: throw Fail(400, "Hiányzó mező: lat"), num("lng") ?: throw Fail(400, "Hiányzó mező: lng"),
            str("brand"), (body["fuels"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }).also { stations[it.id] = it }; null
    }
    fun stationJson(s: Station, extra: Map<String, Any?> = emptyMap()) =
        mapOf("id" to s.id, "lat" to s.lat, "lng" to s.lng, "name" to s.name, "brand" to s.brand, "fuels" to s.fuels) + extra
    fun along(line: List<List<Double>>, radius: Double) = stations.values.map { s -> s to offset(listOf(s.lat, s.lng), line) }
        .filter { it.second.first <= radius }.sortedBy { it.second.second }
    route("GET", "/api/fuel") { user; val inside = inBox(order = "swne"); stations.values.filter { inside(it.lat, it.lng) }.map { stationJson(it) } }
    route("POST", "/api/fuel/route") {
        user
        along(body["geometry"].points(), num("radius") ?: 1000.0).map { (s, o) -> stationJson(s, mapOf("alongM" to o.second, "offM" to o.first)) }
    }
    route("POST", "/api/route/fuel-stops") {
        val line = body["geometry"].points()
        val rangeKm = num("rangeKm") ?: user.fuelRange?.toDouble() ?: throw Fail(400, "Nincs megadva hatótáv")
        val total = length(line)
        val candidates = along(line, 2000.0)
        // Stop at the last station before the tank runs out, from the start and from each stop.
        val stops = mutableListOf<Pair<Station, Pair<Double, Double>>>()
        var at = 0.0
        while (total - at > rangeKm * 1000) {
            val next = candidates.lastOrNull { it.second.second > at && it.second.second - at <= rangeKm * 1000 } ?: break
            stops += next
            at = next.second.second
        }
        val marks = listOf(0.0) + stops.map { it.second.second } + total
        mapOf("rangeKm" to rangeKm, "distance" to total, "stops" to stops.map { (s, o) -> stationJson(s, mapOf("alongM" to o.second, "offM" to o.first)) },
            "gaps" to marks.zipWithNext { a, b -> (b - a) / 1000.0 })
    }
    route("GET", "/api/geocode") {
        val words = (query["q"] ?: "").lowercase().split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return@route emptyList<Any>()
        val mine = groups.values.filter { user.id in it.members }.map { it.id }.toSet()
        val places = pois.values.filter { it.visibility == "public" || (it.groupId in mine && it.visibility == "team") || it.createdBy == user.id }
            .map { mapOf("name" to it.name, "detail" to it.note, "lat" to it.lat, "lng" to it.lng, "kind" to (it.category ?: "poi"), "source" to "poi") } +
            tours.values.filter { it.groupId in mine }.mapNotNull { t ->
                t.geometry().firstOrNull()?.let { mapOf("name" to t.str("name"), "detail" to groups[t.groupId]?.name.orEmpty(), "lat" to it[0], "lng" to it[1], "kind" to "tour", "source" to "tour") }
            } + stations.values.map { mapOf("name" to it.name, "detail" to it.brand.orEmpty(), "lat" to it.lat, "lng" to it.lng, "kind" to "fuel", "source" to "fuel") }
        val near = q("lat")?.let { lat -> q("lng")?.let { lng -> listOf(lat, lng) } }
        places.filter { p -> words.all { w -> "${p["name"]} ${p["detail"]}".lowercase().contains(w) } }
            .sortedBy { p -> near?.let { distance(it[0], it[1], p["lat"] as Double, p["lng"] as Double) } ?: 0.0 }
            .take(if (query["final"] == "1") 20 else 8)
    }
    route("POST", "/api/coverage/gaps") { user; gaps += (body["points"] as? JsonArray).orEmpty(); null }
    route("GET", "/stub/coverage/gaps") { gaps }

    tourCount = { id -> tours.values.count { it.groupId == id } }
    // With no roads, a tour whose line a block crosses is planned again through a point 1 km to the
    // side of the block, put between the waypoints the block lies between; its group is told.
    blockSaved = { block, reason ->
        tours.values.map { it to it.geometry() }.filter { (t, line) -> t.waypoints().size > 1 && block.any { offset(it, line).first < 60 } }.forEach { (t, line) ->
            val old = length(line)
            val wps = t.waypoints()
            val mid = block[block.size / 2]
            val at = offset(mid, line).second
            val k = wps.points().count { offset(it, line).second <= at }.coerceIn(1, maxOf(1, wps.size - 1))
            val i = line.indices.minBy { distance(line[it][0], line[it][1], mid[0], mid[1]) }
            val side = move(line[i], bearing(line[maxOf(0, i - 1)], line[minOf(line.lastIndex, i + 1)]) + 90, 1000.0)
            val waypoints = JsonArray(wps.toMutableList().apply { add(k, json(mapOf("lat" to side[0], "lng" to side[1]))) })
            val planned = route(waypoints.points(), t.str("mode"))
            t.fields = JsonObject(t.fields + ("waypoints" to waypoints) + ("route" to json(planned)))
            push(groups[t.groupId]?.members?.keys.orEmpty(), "tour:rerouted",
                mapOf("tourId" to t.id, "name" to t.str("name"), "reason" to reason, "oldDistance" to old, "newDistance" to planned["distance"]))
        }
    }
}

private val TOUR_KEYS = setOf("name", "description", "mode", "startsAt", "expiresAt", "waypoints", "route", "options", "style")
