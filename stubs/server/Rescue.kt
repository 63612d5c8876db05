/*
 * STAND-IN (part of stubs/server): search-and-rescue operations (groups of kind "sar"), their
 * teams, tasks, tracks, SOS and reports, the LoRa mesh configuration and relays, drones, voice
 * clips, the ideas box and the app's update files. What a dispatcher or an admin does in the real
 * server's console is done here through the control path /stub/….
 */
package stub.server

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class SarMember(var status: String, val invitedBy: Long, var updatedAt: String) {
    var share: String? = null
    var shareAt: String? = null
    var phone: String? = null
}

class Operation(val group: Group, val subject: String?, val dispatchers: MutableSet<Long>) {
    val riders = LinkedHashMap<Long, SarMember>()
    var dispatcherAt: String? = null
}

class Team(val id: Long, val operationId: Long, val name: String, val color: String?, val members: Set<Long>)

class Task(val id: Long, val operationId: Long, val assigneeId: Long?, val fields: JsonObject) {
    var status = "assigned"
    var resultNote: String? = null
}

class Clip(val id: Long, val channel: String, val from: Account, val to: String, val codec: Int, val data: ByteArray, val createdAt: String)

class Idea(val id: Long, val userId: Long, val title: String, val text: String, val createdAt: String) {
    val images = mutableListOf<ByteArray>()
    val replies = mutableListOf<Map<String, Any?>>()
    var unread = false
}

/** Codec2 bits per second of each mode the walkie-talkie sends. */
private fun durationMs(bytes: Int, codec: Int) = bytes * 8_000L / codec.coerceAtLeast(450)

fun StubServer.teamOf(id: Long) = teams[id]?.members

fun StubServer.rescue() {
    val operations = LinkedHashMap<Long, Operation>()
    val tasks = LinkedHashMap<Long, Task>()
    val drones = HashMap<Long, LinkedHashMap<String, Map<String, Any?>>>()
    val clips = mutableListOf<Clip>()
    val meshNodes = LinkedHashMap<Long, MutableMap<String, Any?>>()    // node → name, lat, lng, updatedAt
    val meshPaths = LinkedHashMap<Long, Map<String, Any?>>()            // user → last relay that heard him
    val outboxSeen = HashMap<Long, Long>()                              // gateway user → last message id relayed
    val ideas = LinkedHashMap<Long, Idea>()
    var app: Triple<Int, String, ByteArray>? = null
    var routingPack: ByteArray? = null

    fun Call.operation(id: Long = id()) = operations[id] ?: throw Fail(404, "Nincs ilyen mentés")
    fun Call.inOperation(op: Operation) = op.also {
        if (user.id !in it.group.members && user.id !in it.dispatchers) throw Fail(403, "Nem veszel részt ebben a mentésben")
    }
    fun dispatchersOf(op: Operation) = op.dispatchers.mapNotNull { accounts[it] }.map { mapOf("id" to it.id, "name" to it.name, "phone" to it.phone) }
    fun membership(op: Operation, uid: Long): Map<String, Any?> {
        val m = op.riders.getValue(uid)
        val team = teams.values.firstOrNull { it.operationId == op.group.id && uid in it.members }
        return mapOf("operationId" to op.group.id, "name" to op.group.name, "subject" to op.subject, "status" to m.status,
            "invitedBy" to accounts[m.invitedBy]?.name, "updatedAt" to m.updatedAt, "share" to m.share, "shareAt" to m.shareAt,
            "dispatchers" to dispatchersOf(op),
            "team" to team?.let { t -> mapOf("id" to t.id, "name" to t.name, "color" to t.color,
                "members" to t.members.mapNotNull { accounts[it] }.map { mapOf("id" to it.id, "name" to it.name) }) })
    }
    fun taskJson(t: Task) = mapOf("id" to t.id, "operationId" to t.operationId, "operationName" to groups[t.operationId]?.name,
        "assigneeId" to t.assigneeId, "status" to t.status, "resultNote" to t.resultNote) + t.fields
    fun Call.setStatus(op: Operation, status: String): Map<String, Any?> {
        val m = op.riders[user.id] ?: throw Fail(403, "Nem kaptál meghívást ebbe a mentésbe")
        m.status = status
        m.updatedAt = now()
        if (status == "active") op.group.members.getOrPut(user.id) { Membership() } else op.group.members.remove(user.id)
        return mapOf("operationId" to op.group.id, "status" to status)
    }
    // -- dispatcher's console (control path) ------------------------------------------------
    route("POST", "/stub/sar/operations") {
        val dispatcher = accounts[long("dispatcherId")] ?: throw Fail(404, "Nincs ilyen diszpécser")
        val g = Group(newId(), text("name"), dispatcher.id, secret(6), kind = "sar")
        groups[g.id] = g
        operations[g.id] = Operation(g, str("subject"), mutableSetOf(dispatcher.id))
        groupJson(g, dispatcher.id)
    }
    route("POST", "/stub/sar/operations/{}/invite") {
        val op = operation()
        val rider = accounts[long("userId")] ?: throw Fail(404, "Nincs ilyen felhasználó")
        op.riders[rider.id] = SarMember("invited", op.group.ownerId, now())
        rider.sar = true
        post(null, accounts.getValue(op.group.ownerId), "🚨 Meghívás mentésbe: ${op.group.name}", toUserId = rider.id, system = true)
        membership(op, rider.id).also { push(listOf(rider.id), "sar:invite", it) }
    }
    route("POST", "/stub/sar/operations/{}/teams") {
        val op = operation()
        val ids = (body["memberIds"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.longOrNull }?.toSet() ?: emptySet()
        val team = Team(newId(), op.group.id, text("name"), str("color"), ids).also { teams[it.id] = it }
        push(op.group.members.keys, "sar:teams", mapOf("operationId" to op.group.id))
        push(ids, "sar:team", mapOf("team" to mapOf("id" to team.id, "name" to team.name), "by" to accounts[op.group.ownerId]?.name))
        mapOf("id" to team.id)
    }
    route("POST", "/stub/sar/operations/{}/tasks") {
        val op = operation()
        val fields = JsonObject(body.filterKeys { it in setOf("kind", "title", "note", "points", "target", "tourId") })
        Task(newId(), op.group.id, long("assigneeId"), fields).also { tasks[it.id] = it }.let { taskJson(it) }
            .also { push(listOfNotNull(long("assigneeId")), "sar:task", it) }
    }
    route("POST", "/stub/sar/operations/{}/share") {
        val op = operation()
        val m = op.riders[long("userId")] ?: throw Fail(404, "Nem résztvevő")
        m.share = if (bool("on") == true) "on" else "off"
        m.shareAt = now()
        push(listOf(long("userId")!!), "sar:share", mapOf("operationId" to op.group.id, "share" to m.share))
        null
    }
    route("POST", "/stub/sar/operations/{}/close") { operation().group.status = "closed"; null }
    route("POST", "/stub/sar/operations/{}/heartbeat") { operation().dispatcherAt = now(); null }

    // -- the rider's side -------------------------------------------------------------------
    route("GET", "/api/sar/me") {
        val mine = operations.values.filter { user.id in it.riders }
        mapOf("sar" to mine.isNotEmpty(), "isDispatcher" to operations.values.any { user.id in it.dispatchers },
            "operations" to mine.map { membership(it, user.id) })
    }
    route("POST", "/api/sar/operations/{}/respond") {
        val op = operation()
        str("phone")?.let { user.phone = it; op.riders[user.id]?.phone = it }
        setStatus(op, if (bool("accept") == true) "active" else "declined")
    }
    route("POST", "/api/sar/operations/{}/leave") { setStatus(operation(), "left") }
    route("POST", "/api/sar/operations/{}/rejoin") {
        val op = operation()
        if (op.group.status == "closed") throw Fail(409, "A mentés lezárult")
        setStatus(op, "active")
    }
    route("GET", "/api/sar/operations/{}/tasks") { val op = inOperation(operation()); tasks.values.filter { it.operationId == op.group.id }.map { taskJson(it) } }
    route("GET", "/api/sar/my-tasks") { tasks.values.filter { it.assigneeId == user.id }.map { taskJson(it) } }
    route("PUT", "/api/sar/tasks/{}") {
        val t = tasks[id()]?.takeIf { it.assigneeId == user.id } ?: throw Fail(404, "Nincs ilyen feladat")
        t.status = text("status").also { if (it !in setOf("assigned", "accepted", "done", "rejected")) throw Fail(400, "Hibás állapot") }
        str("resultNote")?.let { t.resultNote = it }
        null
    }
    route("GET", "/api/sar/operations/{}/tracks") {
        val op = inOperation(operation())
        op.group.members.keys.mapNotNull { uid ->
            val a = accounts[uid] ?: return@mapNotNull null
            mapOf("userId" to uid, "name" to a.name, "color" to a.color, "points" to tracks[uid].orEmpty())
        }
    }
    route("GET", "/api/sar/operations/{}/heartbeat") {
        val op = inOperation(operation())
        mapOf("at" to now(), "dispatcherAt" to op.dispatcherAt,
            "heard" to op.group.members.keys.map { mapOf("userId" to it, "at" to tracks[it]?.lastOrNull()?.get(2)) })
    }
    route("POST", "/api/sar/operations/{}/sos") {
        val op = inOperation(operation())
        val at = if (has("lat") && has("lng")) " (${num("lat")}, ${num("lng")})" else ""
        meshOnce { from ->
            val m = post(op.group.id, from, "🆘 SOS$at" + (str("note")?.let { " – $it" } ?: ""), system = true)
            mapOf("id" to m.id, "dispatchers" to dispatchersOf(op))
        }
    }
    route("POST", "/api/sar/operations/{}/report") {
        val op = inOperation(operation())
        val at = if (has("lat") && has("lng")) " (${num("lat")}, ${num("lng")})" else ""
        meshOnce { from -> listOf(messageJson(post(op.group.id, from, text("text") + at))) }
    }
    route("GET", "/api/sar/operations/{}/drones") { inOperation(operation()); drones[id()]?.values.orEmpty().toList() }
    route("POST", "/api/sar/operations/{}/drones") {
        val op = inOperation(operation())
        val droneId = text("id")
        drones.getOrPut(op.group.id) { LinkedHashMap() }[droneId] = mapOf("id" to droneId, "name" to droneId,
            "source" to str("source").orEmpty(), "model" to str("model").orEmpty(), "lat" to num("lat"), "lng" to num("lng"),
            "alt" to num("alt"), "heading" to num("heading"), "speed" to num("speed"), "battery" to int("battery"), "updatedAt" to now())
        null
    }

    // -- voice clips: /api/sar/operations/{id}/voice or /api/groups/{id}/voice ---------------
    for (base in listOf("/api/sar/operations/{}", "/api/groups/{}")) {
        route("POST", "$base/voice") {
            memberOf(group())
            if (raw.isEmpty()) throw Fail(400, "Üres hangüzenet")
            val clip = Clip(newId(), params[0], user, query["to"] ?: "all", query["codec"]?.toIntOrNull() ?: 1600, raw, now())
            clips += clip
            announceClip(clip, talkTargets(operations, id(), user.id, clip.to)?.second.orEmpty(), clipJson(clip))
            clipJson(clip)
        }
        route("GET", "$base/voice") {
            memberOf(group())
            val mine = { c: Clip -> c.to == "all" || c.from.id == user.id || c.to == "user:${user.id}" ||
                (c.to.startsWith("team:") && teamOf(c.to.removePrefix("team:").toLongOrNull() ?: -1)?.contains(user.id) == true) }
            clips.filter { it.channel == params[0] && mine(it) }.takeLast(query["limit"]?.toIntOrNull() ?: 20).reversed().map { clipJson(it) }
        }
    }
    voice(operations, clips) { clipJson(it) }
    route("GET", "/api/sar/voice/{}/data") {
        val c = clips.firstOrNull { it.id == id() } ?: throw Fail(404, "Nincs ilyen hangüzenet")
        memberOf(group(c.channel.toLong()))
        Bytes("application/octet-stream", c.data)
    }

    // -- mesh -------------------------------------------------------------------------------
    for (base in listOf("/api/sar/operations/{}", "/api/groups/{}")) {
        route("GET", "$base/mesh") {
            val g = memberOf(group())
            val people = g.members.keys.mapNotNull { accounts[it] }.filter { it.meshNode != null }
            mapOf("channel" to mapOf("name" to "RS-${g.id}", "psk" to Base64.getEncoder().encodeToString(g.inviteCode.toByteArray())),
                "people" to people.map { mapOf("node" to it.meshNode, "userId" to it.id, "name" to it.name, "color" to it.color) },
                "nodes" to meshNodes.map { (node, n) -> mapOf("node" to node) + n })
        }
        route("POST", "$base/mesh/uplink") { memberOf(group()); uplink(meshNodes, meshPaths); null }
    }
    route("POST", "/api/mesh/uplink") { uplink(meshNodes, meshPaths); null }
    route("GET", "/api/mesh/routes") { user; meshPaths.values.toList() }
    route("GET", "/api/mesh/outbox") {
        // Messages of the gateway's groups that riders heard only over the mesh have not seen.
        val after = outboxSeen[user.id] ?: 0L
        val meshOnly = meshPaths.filter { it.value["meshOnly"] == true }.keys
        val items = messages.filter { m -> m.id > after && m.from.id != user.id && m.groupId != null &&
            groups[m.groupId]?.members?.keys.orEmpty().let { user.id in it && it.any { r -> r in meshOnly } } }
        items.lastOrNull()?.let { outboxSeen[user.id] = it.id }
        items.map { mapOf("id" to it.id, "kind" to "msg", "toUserId" to it.toUserId, "groupId" to it.groupId, "text" to it.text, "fromName" to it.from.name) }
    }

    // -- ideas box --------------------------------------------------------------------------
    fun ideaJson(i: Idea) = mapOf("id" to i.id, "userId" to i.userId, "userName" to accounts[i.userId]?.name.orEmpty(), "title" to i.title,
        "text" to i.text, "imageUrls" to i.images.indices.map { "/ideas/${i.id}/$it.jpg" }, "createdAt" to i.createdAt,
        "unread" to i.unread, "replies" to i.replies)
    fun Call.idea() = ideas[id()]?.takeIf { it.userId == user.id } ?: throw Fail(404, "Nincs ilyen ötlet")
    route("GET", "/api/ideas") { ideas.values.filter { it.userId == user.id }.map { ideaJson(it) } }
    route("POST", "/api/ideas") { Idea(newId(), user.id, str("title").orEmpty(), text("text"), now()).also { ideas[it.id] = it }.let { ideaJson(it) } }
    route("POST", "/api/ideas/{}/replies") {
        val i = idea()
        i.replies += mapOf("id" to newId(), "userId" to user.id, "userName" to user.name, "fromAdmin" to false, "text" to text("text"), "createdAt" to now())
        ideaJson(i)
    }
    route("POST", "/api/ideas/{}/images") { val i = idea(); if (raw.isEmpty()) throw Fail(400, "Üres kép"); i.images += raw; ideaJson(i) }
    route("GET", "/ideas/{}/{}") {
        Bytes("image/jpeg", ideas[id()]?.images?.getOrNull(params[1].substringBefore('.').toIntOrNull() ?: -1) ?: throw Fail(404, "Nincs ilyen kép"))
    }
    route("GET", "/api/ideas/unread") { mapOf("count" to ideas.values.count { it.userId == user.id && it.unread }) }
    route("POST", "/api/ideas/read") { ideas.values.filter { it.userId == user.id }.forEach { it.unread = false }; null }
    route("POST", "/stub/ideas/{}/replies") {
        val i = ideas[id()] ?: throw Fail(404, "Nincs ilyen ötlet")
        i.replies += mapOf("id" to newId(), "fromAdmin" to true, "userName" to "RiderShare", "text" to text("text"), "createdAt" to now())
        i.unread = true
        ideaJson(i)
    }

    // -- app updates: the Updater reads /api/app/version and downloads its url ---------------
    route("POST", "/stub/app") {
        val code = query["versionCode"]?.toIntOrNull() ?: throw Fail(400, "Hiányzó versionCode")
        if (raw.isEmpty()) throw Fail(400, "Üres APK")
        app = Triple(code, query["versionName"] ?: code.toString(), raw); null
    }
    route("GET", "/api/app/version") {
        val (code, name, _) = app ?: throw Fail(404, "Nincs kiadott verzió")
        mapOf("versionCode" to code, "versionName" to name, "url" to "/api/app/apk")
    }
    // -- the offline routing pack RoutingPack downloads ------------------------------------
    route("POST", "/stub/routing/pack") { if (raw.isEmpty()) throw Fail(400, "Üres csomag"); routingPack = raw; null }
    route("GET", "/api/routing/pack") { Bytes("application/x-tar", routingPack ?: throw Fail(404, "Nincs útvonal-csomag")) }
    route("GET", "/api/app/apk") { Bytes("application/vnd.android.package-archive", app?.third ?: throw Fail(404, "Nincs kiadott verzió")) }
}

private fun StubServer.clipJson(c: Clip) = mapOf("id" to c.id, "operationId" to c.channel.toLong(), "fromUserId" to c.from.id,
    "fromName" to c.from.name, "toLabel" to when {
        c.to == "all" -> "Mindenki"
        c.to.startsWith("user:") -> accounts[c.to.removePrefix("user:").toLongOrNull()]?.name ?: c.to
        c.to.startsWith("team:") -> teams[c.to.removePrefix("team:").toLongOrNull()]?.name ?: c.to
        else -> c.to
    }, "private" to (c.to != "all"), "durationMs" to durationMs(c.data.size, c.codec), "createdAt" to c.createdAt, "codec" to c.codec)

/** Mesh events a gateway relays: a node's position or name, and who it heard. */
private fun Call.uplink(nodes: MutableMap<Long, MutableMap<String, Any?>>, paths: MutableMap<Long, Map<String, Any?>>) {
    (body["events"] as? JsonArray).orEmpty().map { it.jsonObject }.forEach { e ->
        val node = e["node"]?.jsonPrimitive?.longOrNull ?: e["from"]?.jsonPrimitive?.longOrNull ?: return@forEach
        val n = nodes.getOrPut(node) { HashMap() }
        e["name"]?.jsonPrimitive?.content?.let { n["name"] = it }
        e["lat"]?.jsonPrimitive?.doubleOrNull?.let { n["lat"] = it }
        e["lng"]?.jsonPrimitive?.doubleOrNull?.let { n["lng"] = it }
        n["updatedAt"] = server.now()
        val rider = server.accounts.values.firstOrNull { it.meshNode == node } ?: return@forEach
        paths[rider.id] = mapOf("userId" to rider.id, "userName" to rider.name, "node" to node, "gatewayId" to user.id,
            "gatewayName" to user.name, "heardAt" to server.now(), "hops" to e["hops"]?.jsonPrimitive?.content?.toIntOrNull(),
            "rssi" to e["rssi"]?.jsonPrimitive?.content?.toIntOrNull(), "netSeenAt" to server.tracks[rider.id]?.lastOrNull()?.get(2),
            "meshOnly" to (server.tracks[rider.id].isNullOrEmpty()))
    }
}
