/*
 * STAND-IN (part of stubs/server): the walkie-talkie's Socket.IO side. A signed-in client
 * (auth {token}) joins its own room; ptt:start/data/end are relayed live to the talk's
 * recipients in the operation, the busy state goes to the rest, and each talk is stored as a
 * voice clip (ptt:saved to the speaker). The operation's dispatcher starting a talk cuts a rider's
 * talk (ptt:cut to its speaker). A clip uploaded over REST goes out as ptt:clip.
 */
package stub.server

import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.SocketIOClient
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private class Talk(val id: String, val operationId: Long, val from: Account, val to: String, val recipients: Set<Long>, val codec: Int) {
    val data = ByteArrayOutputStream()
}

private fun StubServer.members(operations: Map<Long, Operation>, op: Long): Set<Long> =
    groups[op]?.members?.keys.orEmpty() + operations[op]?.dispatchers.orEmpty()

/**
 * Whom a talk or clip from [from] to [to] reaches in operation [op]: "all", "dispatchers", "team",
 * or user ids (a number, a list, or comma-separated text). Gives the stored target, the recipients
 * and the label the speaker sees; null for a target it doesn't know.
 */
fun StubServer.talkTargets(operations: Map<Long, Operation>, op: Long, from: Long, to: Any?): Triple<String, Set<Long>, String>? {
    val team = teams.values.firstOrNull { it.operationId == op && from in it.members }
    val ids = when (to) {
        is Number -> setOf(to.toLong())
        is List<*> -> to.mapNotNull { (it as? Number)?.toLong() }.toSet()
        is String -> to.split(',').mapNotNull { it.trim().toLongOrNull() }.toSet().takeIf { it.isNotEmpty() }
        else -> null
    }
    return when {
        to == "all" || to == null -> Triple("all", members(operations, op), "Mindenki")
        to == "dispatchers" -> Triple("dispatchers", operations[op]?.dispatchers.orEmpty(), "Irányítók")
        to == "team" -> Triple("team:${team?.id}", team?.members.orEmpty(), team?.name ?: "Csapat")
        ids != null -> Triple("user:${ids.joinToString(",")}", ids, ids.mapNotNull { accounts[it]?.name }.joinToString(", ").let { if (to is List<*>) it else it.ifEmpty { "?" } })
        else -> null
    }
}

fun StubServer.voice(operations: Map<Long, Operation>, clips: MutableList<Clip>, clipJson: (Clip) -> Map<String, Any?>) {
    val talks = HashMap<String, Talk>()
    val users = ConcurrentHashMap<UUID, Long>()
    fun SocketIOClient.account(): Account? = synchronized(this@voice) { users[sessionId]?.let { accounts[it] } }
    fun person(a: Account) = mapOf("id" to a.id, "name" to a.name)

    io.getNamespace("").addAuthTokenListener { auth, c ->
        val id = synchronized(this) { tokens[(auth as? Map<*, *>)?.get("token") as? String] }
            ?: return@addAuthTokenListener AuthTokenResult(false, mapOf("message" to "Bejelentkezés szükséges"))
        users[c.sessionId] = id
        c.joinRoom("user:$id")
        AuthTokenResult.AuthTokenResultSuccess
    }
    io.addDisconnectListener { c -> users.remove(c.sessionId) }

    /** Ends [talk]: its recipients hear the end, the rest the free channel, and a talk with sound is kept as a clip. */
    fun finish(talk: Talk) {
        talks.remove(talk.id)
        push(talk.recipients, "ptt:end", mapOf("talkId" to talk.id))
        push(members(operations, talk.operationId) - talk.from.id, "ptt:busy", mapOf("channel" to "common", "from" to person(talk.from), "active" to false))
        if (talk.data.size() == 0) return
        val clip = Clip(newId(), talk.operationId.toString(), talk.from, talk.to, talk.codec, talk.data.toByteArray(), now())
        clips += clip
        push(listOf(talk.from.id), "ptt:saved", clipJson(clip))
    }

    io.addEventListener("ptt:start", Map::class.java) { c, d, ack ->
        val reply = synchronized(this) {
            val me = c.account() ?: return@synchronized mapOf("ok" to false, "error" to "Bejelentkezés szükséges")
            val op = (d["operationId"] as? Number)?.toLong() ?: 0L
            val everyone = members(operations, op)
            if (me.id !in everyone) return@synchronized mapOf("ok" to false, "error" to "Nem veszel részt ebben a mentésben")
            val (to, recipients, label) = talkTargets(operations, op, me.id, d["to"])
                ?: return@synchronized mapOf("ok" to false, "error" to "Ismeretlen cél")
            // The operation's dispatcher breaks in: a rider's talk ends and its speaker is told.
            val dispatchers = operations[op]?.dispatchers.orEmpty()
            if (me.id in dispatchers) talks.values.filter { it.operationId == op && it.from.id !in dispatchers }.forEach {
                finish(it)
                push(listOf(it.from.id), "ptt:cut", mapOf("talkId" to it.id, "by" to me.name))
            }
            val talk = Talk(newId().toString(), op, me, to, recipients - me.id, (d["codec"] as? Number)?.toInt() ?: 1600)
            talks[talk.id] = talk
            push(talk.recipients, "ptt:start", mapOf("talkId" to talk.id, "operationId" to op, "from" to person(me), "private" to (to != "all"), "codec" to talk.codec))
            push(everyone - me.id, "ptt:busy", mapOf("channel" to if (to.startsWith("team:")) "team" else "common", "from" to person(me), "active" to true, "toLabel" to label))
            mapOf("ok" to true, "talkId" to talk.id, "toLabel" to label)
        }
        if (ack.isAckRequested) ack.sendAckData(reply)
    }

    io.addEventListener("ptt:data", Map::class.java) { c, d, _ ->
        synchronized(this) {
            val talk = talks[d["talkId"]] ?: return@addEventListener
            // A Map target gets the binary attachment as base64 text.
            val bytes = when (val b = d["data"]) { is ByteArray -> b; is String -> Base64.getDecoder().decode(b); else -> return@addEventListener }
            if (c.account()?.id != talk.from.id) return@addEventListener
            talk.data.write(bytes)
            push(talk.recipients, "ptt:data", mapOf("talkId" to talk.id, "data" to bytes))
        }
    }

    io.addEventListener("ptt:end", Map::class.java) { c, d, _ ->
        synchronized(this) {
            finish(talks[d["talkId"]]?.takeIf { c.account()?.id == it.from.id } ?: return@addEventListener)
        }
    }
}

/** A clip uploaded over REST reaches its recipients as ptt:clip. */
fun StubServer.announceClip(clip: Clip, recipients: Set<Long>, json: Map<String, Any?>) = push(recipients - clip.from.id, "ptt:clip", json)
