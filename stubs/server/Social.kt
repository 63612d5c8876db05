/*
 * STAND-IN (part of stubs/server): accounts, profile, groups, locations, messages, POIs, shared
 * places, road blocks, photos, reports and the i18n dictionaries of RiderShare's server.
 */
package stub.server

import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serves in-memory JSON routes for accounts, profile settings, privacy zones, groups and join
 * requests, rider positions, messages, places and their share links, road blocks, photos, reports
 * and translation dictionaries, all kept in maps that last only as long as the server runs. An
 * account must first register, then verify with the six-digit code that newCode prints and that
 * GET /stub/codes/{} returns; only after that does login hand out a token. A password reset or
 * change drops every token of that account and signs it in afresh. A position posted inside one of
 * the rider's privacy zones is marked hidden, is left out of his track and is shown to no one but
 * himself. Join requests and their decisions travel as message cards, first to the group owner and
 * then back to the requester.
 */
const val TERMS_VERSION = "2024-06"
private val COLORS = listOf("#E8600F", "#1565C0", "#2E7D32", "#6A1B9A", "#C62828", "#00838F", "#F9A825", "#4E342E")

class Account(val id: Long, var name: String, var email: String, var password: String, val createdAt: String) {
    val color = COLORS[(id % COLORS.size).toInt()]
    var verified = false
    var code: String? = null
    var resetCode: String? = null
    var nickname: String? = null
    var realName: String? = null
    var mode: String? = null
    var lang: String? = null
    var countries = listOf<String>()
    var fuelRange: Int? = null
    var followToken: String? = null
    var termsVersion: String? = null
    var termsAcceptedAt: String? = null
    var askPrivacyZones = true
    var phone: String? = null
    /** A rescuer: a dispatcher has invited the rider into an operation. */
    var sar = false
    var meshNode: Long? = null
    var leaderboard = true
    var vehicle = ""
    var bio = ""
    var avatar: ByteArray? = null
    var avatarVersion = 0
    var lastAnnouncementSeen = 0L
    val zones = mutableListOf<Zone>()

    val avatarUrl get() = avatar?.let { "/avatars/$id.jpg?v=$avatarVersion" }

    fun json() = mapOf(
        "id" to id, "name" to name, "email" to email, "color" to color, "avatarUrl" to avatarUrl,
        "mode" to mode, "askPrivacyZones" to askPrivacyZones, "lang" to lang, "countries" to countries,
        "fuelRange" to fuelRange, "followToken" to followToken, "termsVersion" to TERMS_VERSION,
        "termsAccepted" to (termsVersion == TERMS_VERSION), "termsAcceptedAt" to termsAcceptedAt,
        "realName" to realName, "nicknameSet" to (nickname != null), "phone" to phone, "sar" to sar,
    )
}

class Zone(val id: Long, var name: String, val lat: Double, val lng: Double, var radius: Int) : Record {
    override fun json() = mapOf("id" to id, "name" to name, "lat" to lat, "lng" to lng, "radius" to radius)
}

class Membership(var shareLocation: Boolean = true)

class Group(val id: Long, val name: String, var ownerId: Long, val inviteCode: String, val kind: String? = null) {
    val members = LinkedHashMap<Long, Membership>()
    val formerMembers = mutableSetOf<Long>()
    var status: String? = null
}

class Position(val lat: Double, val lng: Double, val speed: Double?, val heading: Double?, val roaming: Boolean,
               val tourId: Long?, val hidden: Boolean, val updatedAt: String)

class JoinRequest(val id: Long, val groupId: Long, val userId: Long, var status: String = "pending")

class Message(
    val id: Long, val groupId: Long?, val from: Account, val toUserId: Long?, val teamId: Long?, val text: String,
    val createdAt: String, val joinRequest: JoinRequest? = null, val system: Boolean = false,
    /** Further decision cards (deleteRequest, editRequest), read when the message is sent out. */
    val cards: () -> Map<String, Any?> = { emptyMap() },
)

class Poi(val id: Long, val groupId: Long, val createdBy: Long, var name: String, var note: String, val lat: Double,
          val lng: Double, val createdAt: String, var category: String?, var visibility: String) : Record {
    override fun json() = mapOf(
        "id" to id, "groupId" to groupId, "createdBy" to createdBy, "name" to name, "note" to note, "lat" to lat,
        "lng" to lng, "createdAt" to createdAt, "category" to category, "visibility" to visibility,
    )
}

class Photo(val id: Long, val userId: Long, val jpeg: ByteArray, val lat: Double, val lng: Double, val tourId: Long?,
            val operationId: Long?, val createdAt: String)

class Block(val id: Long, val reason: String, val note: String, val points: List<List<Double>>, val until: String?,
            val createdAt: String, val createdBy: Long)

class Shared(val token: String, val poiId: Long, val by: Long)

private val BLOCK_LABELS = mapOf("private" to "Magánút", "closed" to "Lezárva", "impassable" to "Járhatatlan", "other" to "Egyéb")

/** A few real entries of each dictionary, in the form I18n reads. */
private val DICTIONARIES = mapOf(
    "en" to (listOf("Mégse" to "Cancel", "Törlés" to "Delete", "Bezár" to "Close", "Drónok" to "Drones",
        "Biztosan törölni akarod?" to "Do you really want to delete it?", "Pozíció megosztása" to "Share position") to
        listOf("Visszaléptél: {0}" to "You are back in: {0}", "{0} csomag" to "{0} packets")),
    "ro" to (listOf("Mégse" to "Anulează", "Törlés" to "Șterge", "Bezár" to "Închide", "Drónok" to "Drone",
        "Biztosan törölni akarod?" to "Sigur vrei să ștergi?", "Pozíció megosztása" to "Partajează poziția") to
        listOf("Visszaléptél: {0}" to "Ai revenit în: {0}", "{0} csomag" to "{0} pachete")),
    "he" to (listOf("Mégse" to "ביטול", "Törlés" to "מחק", "Bezár" to "סגור", "Drónok" to "רחפנים",
        "Biztosan törölni akarod?" to "בטוח שברצונך למחוק?", "Pozíció megosztása" to "שיתוף מיקום") to
        listOf("Visszaléptél: {0}" to "חזרת אל: {0}", "{0} csomag" to "{0} חבילות")),
)

/** Metres between two points, close enough for zones and boxes. */
fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dy = (lat2 - lat1) * 111_320.0
    val dx = (lng2 - lng1) * 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2))
    return sqrt(dx * dx + dy * dy)
}

/** "w,s,e,n" (or [order] as the caller gives it) as a test on a point. */
fun Call.inBox(key: String = "bbox", order: String = "wsen"): (Double, Double) -> Boolean {
    val v = query[key]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 } ?: return { _, _ -> true }
    val b = order.toList().zip(v).toMap()
    return { lat, lng -> lat in b.getValue('s')..b.getValue('n') && lng in b.getValue('w')..b.getValue('e') }
}

fun StubServer.social() {
    val positions = HashMap<Long, Position>()
    val joinRequests = HashMap<Long, JoinRequest>()
    val photos = LinkedHashMap<Long, Photo>()
    val blocks = LinkedHashMap<Long, Block>()
    val shared = HashMap<String, Shared>()
    val reports = mutableListOf<Map<String, Any?>>()
    val announcements = mutableListOf<Map<String, Any?>>()

    fun account(email: String?) = accounts.values.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }
    fun signIn(a: Account): Map<String, Any?> {
        val token = secret(32)
        tokens[token] = a.id
        return mapOf("token" to token, "user" to a.json())
    }
    fun newCode(a: Account, reset: Boolean = false): String {
        val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        if (reset) a.resetCode = code else a.code = code
        println("[stub] code for ${a.email}: $code")
        return code
    }
    fun locationJson(a: Account, p: Position) = mapOf(
        "userId" to a.id, "name" to a.name, "color" to a.color, "lat" to p.lat, "lng" to p.lng, "speed" to p.speed,
        "heading" to p.heading, "updatedAt" to p.updatedAt, "avatarUrl" to a.avatarUrl, "roaming" to p.roaming,
        "tourId" to p.tourId, "hidden" to p.hidden,
    )
    /** Positions of the riders who share in [g]; a rider hidden by a privacy zone is shown only to himself. */
    fun locations(g: Group, viewer: Long) = g.members.filter { it.value.shareLocation }.keys.mapNotNull { uid ->
        val p = positions[uid] ?: return@mapNotNull null
        if (p.hidden && uid != viewer) null else locationJson(accounts.getValue(uid), p)
    }
    fun photoJson(p: Photo, viewer: Long) = mapOf(
        "id" to p.id, "url" to "/photos/${p.id}.jpg", "lat" to p.lat, "lng" to p.lng, "createdAt" to p.createdAt,
        "tourId" to p.tourId, "userId" to p.userId, "userName" to accounts[p.userId]?.name.orEmpty(),
        "canDelete" to (p.userId == viewer), "sarOperationId" to p.operationId,
    )
    fun blockJson(b: Block, viewer: Long) = mapOf(
        "id" to b.id, "reason" to b.reason, "reasonLabel" to BLOCK_LABELS[b.reason].orEmpty(), "note" to b.note,
        "points" to b.points, "until" to b.until, "createdAt" to b.createdAt, "createdBy" to b.createdBy,
        "createdByName" to accounts[b.createdBy]?.name.orEmpty(), "canDelete" to (b.createdBy == viewer),
    )
    fun Call.seesPoi(p: Poi) = when (p.visibility) {
        "private" -> p.createdBy == user.id
        "team" -> groups[p.groupId]?.members?.containsKey(user.id) == true
        else -> true
    }
    fun Call.ownPoi() = (pois[id()] ?: throw Fail(404, "Nincs ilyen hely")).also {
        if (it.createdBy != user.id && groups[it.groupId]?.ownerId != user.id) throw Fail(403, "Nem a te helyed")
    }
    fun Call.share(poiId: Long, name: String) =
        mapOf("url" to "https://placelinks.example/h/" + secret(10).also { shared[it] = Shared(it, poiId, user.id) }, "name" to name)

    // -- auth -------------------------------------------------------------------------------
    route("POST", "/api/auth/register") {
        val email = text("email").lowercase()
        if (account(email) != null) throw Fail(409, "Ezzel az e-mail címmel már van fiók")
        if (text("password").length < 6) throw Fail(400, "A jelszó legalább 6 karakter")
        val a = Account(newId(), str("nickname")?.trim()?.takeIf { it.isNotEmpty() } ?: text("name"), email, text("password"), now())
        a.nickname = str("nickname")?.trim()?.takeIf { it.isNotEmpty() }
        a.realName = text("name")
        a.mode = str("mode")
        if (bool("acceptTerms") == true) { a.termsVersion = TERMS_VERSION; a.termsAcceptedAt = a.createdAt }
        accounts[a.id] = a
        newCode(a)
        mapOf("needsVerification" to true, "email" to email)
    }
    route("POST", "/api/auth/login") {
        val a = account(str("email"))?.takeIf { it.password == str("password") } ?: throw Fail(401, "Hibás e-mail cím vagy jelszó")
        if (!a.verified) throw Fail(403, "Erősítsd meg az e-mail címedet", needsVerification = true)
        signIn(a)
    }
    route("POST", "/api/auth/verify") {
        val a = account(str("email")) ?: throw Fail(404, "Nincs ilyen fiók")
        if (a.code == null || a.code != str("code")?.trim()) throw Fail(400, "Hibás kód", needsVerification = true)
        a.verified = true
        a.code = null
        signIn(a)
    }
    route("POST", "/api/auth/resend") {
        val a = account(str("email")) ?: throw Fail(404, "Nincs ilyen fiók")
        if (a.verified) throw Fail(409, "A fiók már meg van erősítve")
        newCode(a); null
    }
    route("POST", "/api/auth/forgot") { account(str("email"))?.let { newCode(it, reset = true) }; null }
    route("POST", "/api/auth/reset") {
        val a = account(str("email"))?.takeIf { it.resetCode != null && it.resetCode == str("code")?.trim() }
            ?: throw Fail(400, "Hibás kód")
        if (text("password").length < 6) throw Fail(400, "A jelszó legalább 6 karakter")
        a.password = text("password")
        a.resetCode = null
        a.verified = true
        tokens.values.removeAll { it == a.id }
        signIn(a)
    }
    route("GET", "/stub/codes/{}") {
        val a = account(params[0]) ?: throw Fail(404, "Nincs ilyen fiók")
        mapOf("code" to a.code, "resetCode" to a.resetCode)
    }

    // -- me ---------------------------------------------------------------------------------
    route("GET", "/api/me") { user.json() }
    route("DELETE", "/api/me") {
        if (str("password") != user.password) throw Fail(403, "Hibás jelszó")
        val me = user
        accounts.remove(me.id)
        tokens.values.removeAll { it == me.id }
        groups.values.forEach { it.members.remove(me.id) }
        positions.remove(me.id)
        null
    }
    route("PUT", "/api/me/password") {
        if (str("currentPassword") != user.password) throw Fail(403, "Hibás jelenlegi jelszó")
        if (text("newPassword").length < 6) throw Fail(400, "A jelszó legalább 6 karakter")
        user.password = text("newPassword")
        val me = user
        tokens.values.removeAll { it == me.id }
        signIn(me)
    }
    route("PUT", "/api/me/nickname") {
        user.nickname = text("nickname")
        user.name = text("nickname")
        str("realName")?.trim()?.takeIf { it.isNotEmpty() }?.let { user.realName = it }
        user.json()
    }
    route("POST", "/api/me/terms") {
        if (text("version") != TERMS_VERSION) throw Fail(409, "Elavult nyilatkozat")
        user.termsVersion = TERMS_VERSION
        user.termsAcceptedAt = now()
        user.json()
    }
    route("PUT", "/api/me/countries") { user.countries = body["countries"]!!.jsonArray.map { it.jsonPrimitive.content }; user.json() }
    route("PUT", "/api/me/lang") { user.lang = text("lang"); user.json() }
    route("PUT", "/api/me/mode") { user.mode = text("mode"); user.json() }
    route("PUT", "/api/me/fuel-range") { user.fuelRange = int("km")?.takeIf { it > 0 }; user.json() }
    route("POST", "/api/me/follow-link") { user.followToken = user.followToken ?: secret(16); user.json() }
    route("DELETE", "/api/me/follow-link") { user.followToken = null; user.json() }
    route("PUT", "/api/me/profile") {
        str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { user.name = it }
        if (has("vehicle")) user.vehicle = str("vehicle").orEmpty().trim()
        if (has("bio")) user.bio = str("bio").orEmpty().trim()
        profile(user)
    }
    route("PUT", "/api/me/phone") { user.phone = text("phone"); null }
    route("PUT", "/api/me/mesh") { user.meshNode = long("node"); null }
    route("PUT", "/api/me/leaderboard") { user.leaderboard = bool("on") ?: true; null }
    route("PUT", "/api/me/avatar") {
        if (raw.isEmpty()) throw Fail(400, "Üres kép")
        user.avatar = raw
        user.avatarVersion++
        user.json()
    }
    route("DELETE", "/api/me/avatar") { user.avatar = null; user.json() }
    route("GET", "/avatars/{}") {
        val a = accounts[params[0].substringBefore('.').toLongOrNull()] ?: throw Fail(404, "Nincs ilyen kép")
        Bytes("image/jpeg", a.avatar ?: throw Fail(404, "Nincs ilyen kép"))
    }
    route("GET", "/api/users/{}/profile") { user; profile(accounts[id()] ?: throw Fail(404, "Nincs ilyen felhasználó")) }
    route("PUT", "/api/me/privacy-zones/asked") { user.askPrivacyZones = false; user.json() }
    route("GET", "/api/me/privacy-zones") { user.zones }
    route("POST", "/api/me/privacy-zones") {
        val radius = int("radius")?.takeIf { it > 0 } ?: throw Fail(400, "Hibás sugár")
        Zone(newId(), text("name"), num("lat") ?: throw Fail(400, "Hiányzó mező: lat"), num("lng") ?: throw Fail(400, "Hiányzó mező: lng"), radius)
            .also { user.zones += it }
    }
    route("PUT", "/api/me/privacy-zones/{}") {
        val z = user.zones.firstOrNull { it.id == id() } ?: throw Fail(404, "Nincs ilyen zóna")
        z.name = text("name")
        z.radius = int("radius")?.takeIf { it > 0 } ?: throw Fail(400, "Hibás sugár")
        z
    }
    route("DELETE", "/api/me/privacy-zones/{}") { if (!user.zones.removeAll { it.id == id() }) throw Fail(404, "Nincs ilyen zóna"); null }

    // -- announcements (posted through the stand-in's control path) ------------------------
    route("POST", "/stub/announcements") {
        mapOf("id" to newId(), "title" to str("title").orEmpty(), "body" to text("body"), "createdAt" to now()).also { announcements += it }
    }
    route("GET", "/api/announcements") { announcements.filter { (it["id"] as Long) > user.lastAnnouncementSeen } }
    route("POST", "/api/announcements/{}/seen") { user.lastAnnouncementSeen = maxOf(user.lastAnnouncementSeen, id()); null }

    // -- groups -----------------------------------------------------------------------------
    route("GET", "/api/groups") { groups.values.filter { user.id in it.members }.map { groupJson(it, user.id) } }
    route("POST", "/api/groups") {
        val g = Group(newId(), text("name"), user.id, secret(6))
        g.members[user.id] = Membership()
        groups[g.id] = g
        groupJson(g, user.id)
    }
    route("POST", "/api/groups/join") {
        val code = text("inviteCode").uppercase()
        val g = groups.values.firstOrNull { it.inviteCode == code && it.status != "closed" } ?: throw Fail(404, "Nincs ilyen meghívókód")
        g.members.getOrPut(user.id) { Membership() }
        groupJson(g, user.id)
    }
    route("GET", "/api/groups/directory") {
        groups.values.filter { it.kind == null }.map { g ->
            val owner = accounts[g.ownerId]
            mapOf(
                "id" to g.id, "name" to g.name, "ownerId" to g.ownerId, "ownerName" to owner?.name.orEmpty(),
                "ownerColor" to (owner?.color ?: "#888888"), "ownerAvatarUrl" to owner?.avatarUrl,
                "memberCount" to g.members.size, "tourCount" to tourCount(g.id), "isMember" to (user.id in g.members || user.id in g.formerMembers),
                "requestPending" to joinRequests.values.any { it.groupId == g.id && it.userId == user.id && it.status == "pending" },
            )
        }
    }
    route("POST", "/api/groups/{}/join-request") {
        val g = group()
        if (user.id in g.members) throw Fail(409, "Már tagja vagy")
        if (joinRequests.values.any { it.groupId == g.id && it.userId == user.id && it.status == "pending" }) throw Fail(409, "A kérésed már elküldted")
        val r = JoinRequest(newId(), g.id, user.id).also { joinRequests[it.id] = it }
        val note = str("text")?.trim().orEmpty()
        val card = post(null, user, "Csatlakozna: ${g.name}" + if (note.isEmpty()) "" else " – $note", toUserId = g.ownerId, joinRequest = r)
        mapOf("id" to r.id, "groupId" to g.id, "status" to r.status, "message" to messageJson(card))
    }
    route("POST", "/api/join-requests/{}/{}") {
        val r = joinRequests[id()] ?: throw Fail(404, "Nincs ilyen kérés")
        val g = group(r.groupId)
        if (g.ownerId != user.id) throw Fail(403, "Csak a csoport tulajdonosa dönthet")
        if (r.status != "pending") throw Fail(409, "Erről a kérésről már döntöttek")
        r.status = when (params[1]) { "accept" -> "accepted"; "decline" -> "declined"; else -> throw Fail(404, "Nincs ilyen döntés") }
        if (r.status == "accepted") g.members.getOrPut(r.userId) { Membership() }
        val reply = post(null, user, (if (r.status == "accepted") "Felvettünk: " else "Elutasítva: ") + g.name,
            toUserId = r.userId, joinRequest = r, system = true)
        mapOf("id" to r.id, "groupId" to g.id, "status" to r.status, "message" to messageJson(reply))
    }
    route("PUT", "/api/groups/{}/share") {
        val g = memberOf(group())
        g.members.getValue(user.id).shareLocation = bool("share") ?: throw Fail(400, "Hiányzó mező: share")
        groupJson(g, user.id)
    }
    route("POST", "/api/groups/{}/enter") {
        val g = group()
        if (user.id !in g.members && user.id !in g.formerMembers) throw Fail(403, "Ebbe a csoportba nem léphetsz vissza")
        g.formerMembers -= user.id
        g.members.getOrPut(user.id) { Membership() }
        groupJson(g, user.id)
    }
    route("POST", "/api/groups/{}/leave") {
        val g = memberOf(group())
        g.members.remove(user.id)
        g.formerMembers += user.id
        if (g.ownerId == user.id) g.members.keys.firstOrNull()?.let { g.ownerId = it }
        null
    }
    route("GET", "/api/groups/{}/members") { memberOf(group()).members.keys.mapNotNull { accounts[it]?.json() } }

    // -- locations --------------------------------------------------------------------------
    route("POST", "/api/location") {
        val lat = num("lat") ?: throw Fail(400, "Hiányzó mező: lat")
        val lng = num("lng") ?: throw Fail(400, "Hiányzó mező: lng")
        val hidden = user.zones.any { distance(lat, lng, it.lat, it.lng) <= it.radius }
        positions[user.id] = Position(lat, lng, num("speed"), num("heading"), bool("roaming") ?: true, long("tourId"), hidden, now())
        if (!hidden) tracks.getOrPut(user.id) { mutableListOf() } += listOf(lat, lng, now())
        mapOf("ok" to true, "hidden" to hidden)
    }
    route("DELETE", "/api/location") { positions.remove(user.id); null }
    route("GET", "/api/groups/{}/locations") { locations(memberOf(group()), user.id) }
    route("GET", "/api/locations") {
        groups.values.filter { user.id in it.members }.flatMap { locations(it, user.id) }.distinctBy { it["userId"] }
    }

    // -- messages ---------------------------------------------------------------------------
    route("POST", "/api/groups/{}/messages") {
        val g = memberOf(group())
        val to = long("toUserId")?.also { if (it !in g.members) throw Fail(404, "A címzett nem tagja a csoportnak") }
        meshOnce { from -> messageJson(post(g.id, from, text("text"), toUserId = to, teamId = long("toTeamId"))) }
    }
    route("POST", "/api/messages") {
        val to = long("toUserId")?.takeIf { it in accounts } ?: throw Fail(404, "Nincs ilyen címzett")
        messageJson(post(null, user, text("text"), toUserId = to))
    }
    route("GET", "/api/messages") {
        val after = query["afterId"]?.toLongOrNull() ?: 0L
        messages.filter { it.id > after && visible(it, user.id) }.map { messageJson(it) }
    }

    // -- POIs, shared places, gates ---------------------------------------------------------
    route("GET", "/api/groups/{}/pois") { pois.values.filter { it.groupId == memberOf(group()).id && seesPoi(it) } }
    route("POST", "/api/groups/{}/pois") {
        val g = memberOf(group())
        Poi(newId(), g.id, user.id, text("name"), str("note")?.trim().orEmpty(), num("lat") ?: throw Fail(400, "Hiányzó mező: lat"),
            num("lng") ?: throw Fail(400, "Hiányzó mező: lng"), now(), str("category"), str("visibility") ?: "public")
            .also { pois[it.id] = it }
    }
    route("PUT", "/api/pois/{}") {
        ownPoi().apply {
            name = text("name")
            note = str("note")?.trim().orEmpty()
            str("category")?.let { category = it }
            str("visibility")?.let { visibility = it }
        }
    }
    route("DELETE", "/api/pois/{}") { pois.remove(ownPoi().id); null }
    route("POST", "/api/pois/{}/share") {
        val p = pois[id()]?.takeIf { seesPoi(it) } ?: throw Fail(404, "Nincs ilyen hely")
        share(p.id, p.name)
    }
    route("GET", "/api/shared/place/{}") {
        val s = shared[params[0]] ?: throw Fail(404, "Nincs ilyen megosztott hely")
        val by = accounts[s.by]?.name
        val url = "https://placelinks.example/h/${s.token}"
        pois[s.poiId]?.let { p ->
            mapOf("id" to p.id, "name" to (query["n"] ?: p.name), "note" to p.note, "category" to p.category,
                "lat" to p.lat, "lng" to p.lng, "by" to by, "url" to url)
        } ?: throw Fail(410, "A megosztott hely már nem létezik")
    }
    route("GET", "/api/pois/public") {
        user
        val inside = inBox()
        pois.values.filter { it.visibility == "public" && it.category == "gate" && inside(it.lat, it.lng) }.map {
            mapOf("id" to it.id, "groupId" to it.groupId, "name" to it.name, "note" to it.note, "category" to it.category,
                "lat" to it.lat, "lng" to it.lng, "createdAt" to it.createdAt, "createdByName" to accounts[it.createdBy]?.name.orEmpty())
        }
    }

    // -- road blocks ------------------------------------------------------------------------
    fun Call.points(): List<List<Double>> = body["points"].points().also { if (it.size < 2) throw Fail(400, "Legalább két pont kell") }
    route("GET", "/api/blocks") {
        val inside = inBox()
        val now = now()
        blocks.values.filter { b -> (b.until == null || b.until > now) && b.points.any { inside(it[0], it[1]) } }.map { blockJson(it, user.id) }
    }
    // With no roads, the preview is the line through the points, drawn dense as the stand-in's routes are.
    route("POST", "/api/blocks/preview") { mapOf("points" to route(points(), null)["geometry"], "snapped" to false) }
    route("POST", "/api/blocks") {
        val reason = text("reason").also { if (it !in BLOCK_LABELS) throw Fail(400, "Ismeretlen ok") }
        val until = int("days")?.let { java.time.Instant.now().plus(java.time.Duration.ofDays(it.toLong())).toString() }
        val b = Block(newId(), reason, str("note")?.trim().orEmpty(), points(), until, now(), user.id)
        blocks[b.id] = b
        blockSaved(b.points, BLOCK_LABELS.getValue(reason))
        blockJson(b, user.id)
    }
    route("DELETE", "/api/blocks/{}") {
        val b = blocks[id()] ?: throw Fail(404, "Nincs ilyen útzár")
        if (b.createdBy != user.id) throw Fail(403, "Nem a te útzárad")
        blocks.remove(b.id); null
    }

    // -- photos and reports -----------------------------------------------------------------
    route("POST", "/api/photos") {
        if (raw.isEmpty()) throw Fail(400, "Üres kép")
        val p = Photo(newId(), user.id, raw, q("lat") ?: throw Fail(400, "Hiányzó mező: lat"), q("lng") ?: throw Fail(400, "Hiányzó mező: lng"),
            query["tourId"]?.toLongOrNull(), query["operationId"]?.toLongOrNull(), now())
        photos[p.id] = p
        photoJson(p, user.id)
    }
    route("GET", "/api/photos") { val inside = inBox(); photos.values.filter { inside(it.lat, it.lng) }.map { photoJson(it, user.id) } }
    route("GET", "/api/users/{}/photos") { photos.values.filter { it.userId == id() }.map { photoJson(it, user.id) } }
    route("GET", "/photos/{}") { Bytes("image/jpeg", photos[params[0].substringBefore('.').toLongOrNull()]?.jpeg ?: throw Fail(404, "Nincs ilyen fotó")) }
    route("DELETE", "/api/photos/{}") {
        val p = photos[id()] ?: throw Fail(404, "Nincs ilyen fotó")
        if (p.userId != user.id) throw Fail(403, "Nem a te fotód")
        photos.remove(p.id); null
    }
    route("POST", "/api/photos/{}/report") {
        val p = photos[id()] ?: throw Fail(404, "Nincs ilyen fotó")
        reports += mapOf("kind" to "photo", "targetId" to p.id, "reason" to text("reason"), "text" to str("comment"), "by" to user.id); null
    }
    route("POST", "/api/reports") {
        reports += mapOf("kind" to text("kind"), "targetId" to long("targetId"), "targetName" to str("targetName"),
            "lat" to num("lat"), "lng" to num("lng"), "groupId" to long("groupId"), "text" to text("text"), "by" to user.id); null
    }
    route("GET", "/stub/reports") { reports }

    // -- i18n -------------------------------------------------------------------------------
    route("GET", "/i18n/{}") {
        val (exact, tpl) = DICTIONARIES[params[0].removeSuffix(".json")] ?: throw Fail(404, "Nincs ilyen nyelv")
        mapOf("exact" to exact.toMap(), "tpl" to tpl.map { listOf(it.first, it.second) })
    }
}

fun Call.group(id: Long = id()) = server.groups[id] ?: throw Fail(404, "Nincs ilyen csoport")
fun Call.memberOf(g: Group) = g.also { if (user.id !in it.members) throw Fail(403, "Nem vagy a csoport tagja") }
fun StubServer.groupJson(g: Group, viewer: Long) = mapOf(
    "id" to g.id, "name" to g.name, "inviteCode" to g.inviteCode.takeIf { viewer in g.members }, "ownerId" to g.ownerId,
    "shareLocation" to (g.members[viewer]?.shareLocation ?: true), "kind" to g.kind, "status" to g.status,
)
fun StubServer.profile(a: Account) = mapOf(
    "id" to a.id, "name" to a.name, "color" to a.color, "avatarUrl" to a.avatarUrl, "bio" to a.bio,
    "vehicle" to a.vehicle, "mode" to a.mode, "memberSince" to a.createdAt,
    "stats" to mapOf("groups" to groups.values.count { a.id in it.members }),
    "termsVersion" to a.termsVersion, "termsAcceptedAt" to a.termsAcceptedAt,
)
fun StubServer.messageJson(m: Message): Map<String, Any?> = mapOf(
    "id" to m.id, "groupId" to m.groupId, "fromUserId" to m.from.id, "fromName" to m.from.name,
    "fromColor" to m.from.color, "fromAvatarUrl" to m.from.avatarUrl, "toUserId" to m.toUserId,
    "toName" to m.toUserId?.let { accounts[it]?.name }, "teamId" to m.teamId, "text" to m.text,
    "createdAt" to m.createdAt, "system" to m.system,
    "joinRequest" to m.joinRequest?.let {
        mapOf("id" to it.id, "groupId" to it.groupId, "groupName" to groups[it.groupId]?.name.orEmpty(),
            "userId" to it.userId, "status" to it.status)
    },
) + m.cards()
fun StubServer.visible(m: Message, viewer: Long) = when {
    m.teamId != null -> m.from.id == viewer || teamOf(m.teamId)?.contains(viewer) == true
    m.toUserId != null -> m.toUserId == viewer || m.from.id == viewer
    m.groupId != null -> groups[m.groupId]?.members?.containsKey(viewer) == true
    else -> false
}
fun StubServer.post(groupId: Long?, from: Account, text: String, toUserId: Long? = null, teamId: Long? = null,
         joinRequest: JoinRequest? = null, system: Boolean = false, cards: () -> Map<String, Any?> = { emptyMap() }) =
    Message(newId(), groupId, from, toUserId, teamId, text, now(), joinRequest, system, cards).also { messages += it }
