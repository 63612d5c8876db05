/*
 * STAND-IN: a small working replacement for RiderShare's own server, which can't be had here.
 * Written from the app's ApiClient calls; it keeps its state in memory and listens on 127.0.0.1.
 * Tests start it in-process (`StubServer().start()`); alone it runs with the command in README.md.
 * Its own control path, /stub/…, hands out what a real server would mail or an admin would post.
 */
package stub.server

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import com.corundumstudio.socketio.protocol.JsonSupport
import io.netty.buffer.ByteBufInputStream
import io.netty.buffer.Unpooled
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** An error reply: `{error, needsVerification}` with [status]. */
class Fail(val status: Int, message: String, val needsVerification: Boolean = false) : Exception(message)

/** One request as the routes see it. */
class Call(
    val method: String,
    val params: List<String>,
    val query: Map<String, String>,
    val raw: ByteArray,
    private val bearer: String?,
    val server: StubServer,
) {
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(raw.decodeToString()) as JsonObject }.getOrElse { throw Fail(400, "Hibás kérés") }
    }

    /** The signed-in user, or 401. */
    val user: Account by lazy { server.tokens[bearer]?.let { server.accounts[it] } ?: throw Fail(401, "Bejelentkezés szükséges") }

    fun id(i: Int = 0): Long = params[i].toLongOrNull() ?: throw Fail(404, "Nincs ilyen")
    fun has(key: String) = body[key] != null && body[key] !is JsonNull
    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun text(key: String): String = str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "Hiányzó mező: $key")
    fun num(key: String): Double? = (body[key] as? JsonPrimitive)?.doubleOrNull
    fun long(key: String): Long? = (body[key] as? JsonPrimitive)?.longOrNull
    fun int(key: String): Int? = (body[key] as? JsonPrimitive)?.intOrNull
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    fun q(key: String): Double? = query[key]?.toDoubleOrNull()

    /**
     * A post that came over the LoRa mesh (`mesh: {node, packetId}`) is kept once: the phone that sent it
     * and each gateway that heard it get the first one's answer. It is the node's rider's when known.
     */
    fun meshOnce(post: (Account) -> Any?): Any? {
        val m = body["mesh"] as? JsonObject ?: return post(user)
        val key = m["node"].content()?.toLongOrNull() to m["packetId"].content()?.toLongOrNull()
        return server.meshSeen.getOrPut(key) { post(server.accounts.values.firstOrNull { it.meshNode == key.first } ?: user) }
    }
}

class Bytes(val type: String, val data: ByteArray)

/** netty-socketio puts a binary attachment into the event's JSON as base64 broken into lines; the breaks are dropped before parsing. */
private class JoinedLines(private val json: JsonSupport = JacksonJsonSupport()) : JsonSupport by json {
    override fun <T> readValue(namespace: String, src: ByteBufInputStream, type: Class<T>): T =
        json.readValue(namespace, ByteBufInputStream(Unpooled.wrappedBuffer(src.readAllBytes().filter { it != '\n'.code.toByte() }.toByteArray())), type)
}

class StubServer(port: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The walkie-talkie's Socket.IO server; the origin's connections for /socket.io/ go to it. */
    val io = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; setPort(ServerSocket(0).use { it.localPort }); jsonSupport = JoinedLines() })
    /** The one origin: each connection goes whole to [io] or to [http], by its first request's path. */
    private val front = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val routes = mutableListOf<Triple<String, Regex, Call.() -> Any?>>()
    private val random = SecureRandom()
    private var nextId = 1L

    val accounts = LinkedHashMap<Long, Account>()
    val tokens = HashMap<String?, Long>()
    val groups = LinkedHashMap<Long, Group>()
    val messages = mutableListOf<Message>()
    val pois = LinkedHashMap<Long, Poi>()
    val teams = LinkedHashMap<Long, Team>()
    /** Tours per group, counted by the tours part. */
    var tourCount: (Long) -> Int = { 0 }
    /** What came over the mesh, by node and packet id, with its first answer. */
    val meshSeen = HashMap<Pair<Long?, Long?>, Any?>()
    /** Every position a rider sent, as [lat, lng, time], for tracks and rides. */
    val tracks = HashMap<Long, MutableList<List<Any>>>()

    /** A road block saved, with its reason's label: the tours part plans the tours it crosses again. */
    var blockSaved: (List<List<Double>>, String) -> Unit = { _, _ -> }

    val url: String get() = "http://127.0.0.1:${front.localPort}"

    init {
        social()
        tours()
        rescue()
        http.createContext("/") { ex -> synchronized(this) { serve(ex) } }
    }

    fun start(): StubServer = apply {
        io.start()
        http.start()
        thread(isDaemon = true) { while (true) (runCatching { front.accept() }.getOrNull() ?: break).let { thread(isDaemon = true) { splice(it) } } }
    }

    override fun close() { front.close(); http.stop(0); thread(isDaemon = true) { io.stop() } }

    private fun splice(client: Socket) = client.use {
        val input = BufferedInputStream(client.getInputStream()).apply { mark(8192) }
        val line = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
        input.reset()
        val to = if (line.split(' ').getOrNull(1)?.startsWith("/socket.io/") == true) io.configuration.port else http.address.port
        Socket("127.0.0.1", to).use { upstream ->
            thread(isDaemon = true) { runCatching { input.copyTo(upstream.getOutputStream()); upstream.shutdownOutput() } }
            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
        }
    }

    /** Sends the Socket.IO [event] to each of [users] (their own rooms). */
    fun push(users: Collection<Long>, event: String, data: Any = emptyMap<String, Any>()) =
        users.forEach { io.getRoomOperations("user:$it").sendEvent(event, data) }

    fun newId(): Long = nextId++
    fun now(): String = Instant.now().toString()
    fun secret(length: Int, alphabet: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun route(method: String, path: String, handler: Call.() -> Any?) {
        routes += Triple(method, Regex("^" + path.replace("{}", "([^/]+)") + "$"), handler)
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val raw = ex.requestBody.readBytes()
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        var status = 200
        val reply: Any? = try {
            val matches = routes.mapNotNull { (m, re, h) -> re.find(path)?.let { Triple(m, it, h) } }
            if (matches.isEmpty()) throw Fail(404, "Nincs ilyen végpont: $path")
            val (_, match, handler) = matches.firstOrNull { it.first == ex.requestMethod } ?: throw Fail(405, "Nem támogatott")
            val params = match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            Call(ex.requestMethod, params, query, raw, bearer, this).handler()
        } catch (f: Fail) {
            status = f.status
            json(mapOf("error" to f.message, "needsVerification" to f.needsVerification))
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            json(mapOf("error" to "Szerverhiba: $e"))
        }
        val (type, bytes) = when (reply) {
            is Bytes -> reply.type to reply.data
            is String -> "text/plain; charset=utf-8" to reply.toByteArray()
            else -> "application/json; charset=utf-8" to json(reply ?: emptyMap<String, Any>()).toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Kotlin values (maps, lists, numbers, strings, records with a `json()`) as JSON. */
fun json(value: Any?): JsonElement = when (value) {
    null, Unit -> JsonNull
    is JsonElement -> value
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is String -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    is Record -> json(value.json())
    else -> error("no JSON for ${value::class}")
}

/** A stored thing that has one JSON shape for everybody. */
interface Record { fun json(): Map<String, Any?> }

fun JsonElement?.content(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

fun main(args: Array<String>) {
    val port = args.firstOrNull() ?: System.getProperty("stub.port") ?: "8080"
    val server = StubServer(port.toInt()).start()
    println("RiderShare stand-in server on ${server.url}")
}
