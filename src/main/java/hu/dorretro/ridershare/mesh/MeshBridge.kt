/*
 * Sits between two LoRa radios, driven as one MultiRadio, and the rider repository. Packets heard
 * on the air pass through onAir, where they are de-duplicated, counted and possibly repeated to
 * the other radio. They are then uploaded when online or stored in the repository when offline,
 * and private JSON packets branch further in onPrivate. Online, a 30 s tick and collectors on the
 * repository's flows put server messages, outbox items and SAR tasks on the air. Routes travel as
 * a head and Base64 parts under one request number, tracked in pending, arriving and sent, and
 * progress and counters are published as StateFlows.
 */
package hu.dorretro.ridershare.mesh

import android.content.Context
import android.util.Base64
import hu.dorretro.ridershare.data.ApiClient
import hu.dorretro.ridershare.data.MeshConfig
import hu.dorretro.ridershare.data.MeshPath
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.Poi
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.SarTask
import hu.dorretro.ridershare.data.Waypoint
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject

/**
 * Joins the LoRa radios to the app. Online, the phone is a gateway: what it hears goes up to the
 * server, and the server's messages for riders heard only over the radio go out on the air.
 * Offline, texts, positions and POIs heard on the air go into the repository, and routes are
 * asked from a gateway ([RiderRepository.MeshOut]).
 *
 * The private port carries JSON objects keyed by "t": "m" message, "poi", "pos" positions,
 * "rq" route request, "ra" route head, "rp" route part, "rm" parts asked again, "task" SAR task,
 * "sos" and "rep" a rider's SOS and report. The rider's own messages, SOS and reports go on the
 * air too; a gateway uploads them with the packet's node and id.
 */
class MeshBridge(app: Context, val repo: RiderRepository) : RiderRepository.MeshOut {
    /**
     * Kept as the application context, so the long-lived bridge does not hold whatever Context it
     * was built with.
     */
    private val context = app.applicationContext
    /**
     * With a SupervisorJob, one failing collector or loop does not cancel the others, and all of
     * them run off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * This is the same preferences file MeshRadio uses; the bridge only keeps the autoConfigure
     * switch in it.
     */
    private val prefs = context.getSharedPreferences("mesh_radio", Context.MODE_PRIVATE)

    val radio1 = MeshRadio(context, 1)
    val radio2 = MeshRadio(context, 2)
    /**
     * relay and onAir(obj) pick from radio.radios in list order, so radio1 is preferred whenever
     * both radios are ready.
     */
    val radio = MultiRadio(listOf(radio1, radio2))

    /**
     * heard counts fresh packets from the air, up counts successful uploads, and down counts
     * server items put on the air.
     */
    data class Stats(val heard: Int = 0, val up: Int = 0, val down: Int = 0)
    /**
     * Kept per radio slot: fresh packets heard on that radio, and packets relay repeated onto it
     * from the other radio.
     */
    data class Air(val heard: Int = 0, val relayedIn: Int = 0)
    /**
     * Records when a known person was last heard, with hop count and signal strength when the
     * packet carried them.
     */
    data class Heard(val at: Long, val hops: Int?, val rssi: Int?)
    /**
     * Progress of a route someone else is sending: got parts out of total.
     */
    data class IncomingRoute(val from: String, val title: String, val got: Int, val total: Int)
    /**
     * id is the receive time in ms, so receiving the same route twice still gives collectors a new
     * value.
     */
    data class ReceivedRoute(val id: Long, val route: Route, val title: String, val from: String)

    /** A route being received in parts. */
    internal class Pending {
        // Completed with the decoded route, or null if decoding fails, only for this phone's own
        // requests. Foreign routes are published through receivedRoute instead.
        val done = CompletableDeferred<Route?>()
        // Set once any head or part for this request has arrived.
        @Volatile var any = false
        // Sized by the head's part count and null until the head arrives, so parts that come
        // before it are dropped.
        @Volatile var parts: Array<ByteArray?>? = null
        // Wall-clock ms of the latest head or part.
        @Volatile var lastPart = 0L
    }

    private val _stats = MutableStateFlow(Stats())
    val stats: StateFlow<Stats> = _stats.asStateFlow()
    /**
     * Keyed by radio slot.
     */
    private val _air = MutableStateFlow<Map<Int, Air>>(emptyMap())
    val air: StateFlow<Map<Int, Air>> = _air.asStateFlow()
    /**
     * Keyed by the server user id of a person in the mesh config, not by node number.
     */
    private val _heardBy = MutableStateFlow<Map<Long, Heard>>(emptyMap())
    val heardBy: StateFlow<Map<Long, Heard>> = _heardBy.asStateFlow()
    /**
     * Refreshed from the server on each online tick.
     */
    private val _paths = MutableStateFlow<List<MeshPath>>(emptyList())
    val paths: StateFlow<List<MeshPath>> = _paths.asStateFlow()
    /**
     * Null when no foreign route is being received; cleared once the route completes.
     */
    private val _incomingRoute = MutableStateFlow<IncomingRoute?>(null)
    val incomingRoute: StateFlow<IncomingRoute?> = _incomingRoute.asStateFlow()
    /**
     * Holds the last completed foreign route until consumeReceivedRoute clears it.
     */
    private val _receivedRoute = MutableStateFlow<ReceivedRoute?>(null)
    val receivedRoute: StateFlow<ReceivedRoute?> = _receivedRoute.asStateFlow()

    /**
     * Filled by loadConfig with the people (and their node numbers) and the channel; null until
     * loaded.
     */
    @Volatile private var config: MeshConfig? = null
    /**
     * Time of the last automatic configure, so onReady does it at most once a minute.
     */
    @Volatile var lastAutoConfig = 0L
    /**
     * Holds (node, packet id) pairs already handled, oldest first. It is bounded to 500 and
     * guarded by its own monitor.
     */
    private val seen = LinkedHashSet<Pair<Long, Long>>()
    /**
     * Holds server ids already put on the air. Outbox item ids, message ids and negated task ids
     * share this set, so each item goes out once.
     */
    private val relayed = HashSet<Long>()
    /** Route requests of this phone and routes arriving from others, by request number. */
    private val pending = ConcurrentHashMap<Int, Pending>()
    /**
     * Foreign routes being received, each with its head object; an entry is removed once its route
     * completes.
     */
    private val arriving = ConcurrentHashMap<Int, Pair<JSONObject, Pending>>()
    /** Routes this phone sent: when, the head and the parts, for "rm" requests. */
    private val sent = ConcurrentHashMap<Int, Triple<Long, JSONObject, List<JSONObject>>>()

    /**
     * Each collector runs in its own coroutine on scope, so all of them run concurrently for the
     * bridge's whole life.
     */
    init {
        scope.launch { radio.packets.collect(MeshBridgeOnAirCollector(scope, this@MeshBridge)) }
        scope.launch { radio.readyEvents.collect(MeshBridgeReadyCollector(this@MeshBridge)) }
        scope.launch { repo.selectedGroup.collect(MeshBridgeGroupCollector(this@MeshBridge, scope)) }
        scope.launch { repo.incoming.collect(MeshBridgeServerMessageCollector(scope, this@MeshBridge)) }
        scope.launch { repo.mySarTasks.collect(MeshBridgeServerTaskCollector(scope, this@MeshBridge)) }
        // The repository sees the bridge as its radio path only while a radio is ready.
        scope.launch { radio.state.collect { repo.meshOut = if (it.ready) this@MeshBridge else null } }
        scope.launch {
            // The own position goes on the air at most every 30 s.
            var last = 0L
            // fix becomes null while no radio is ready. last moves only when sendPosition queued
            // the packet, so a failed send is retried on the next fix instead of waiting 30 s.
            combine(repo.myFix, radio.state) { fix, st -> fix.takeIf { st.ready } }.collect { fix ->
                if (fix != null && System.currentTimeMillis() - last > 30_000 && radio.sendPosition(fix.lat, fix.lng) != null) last = System.currentTimeMillis()
            }
        }
        scope.launch {
            while (true) {
                delay(30_000)
                // Errors in one tick are swallowed, so the loop keeps running.
                if (radio.state.value.ready) runCatching { tick() }
            }
        }
    }

    /** Online, every 30 s: the server's outbox goes on the air, and the known paths are read. */
    private suspend fun tick() {
        if (!online()) return
        _paths.value = repo.api.meshPaths()
        for (item in repo.api.meshOutbox()) {
            // add both checks and records the id, so an item already sent is skipped.
            if (!relayed.add(item.id)) continue
            // Each kind maps to one compact private packet. A null result, from a missing payload
            // or from a route, skips the send and the count below.
            val obj = when (item.kind) {
                "poi" -> item.poi?.let { JSONObject().put("t", "poi").put("n", it.name).put("lat", it.lat).put("lng", it.lng).put("c", it.category) }
                "positions" -> item.positions?.let { ps ->
                    JSONObject().put("t", "pos").put("p", JSONArray(ps.map { JSONArray(listOf(it.userId, it.name, it.lat, it.lng, it.ageMin)) }))
                }
                "route" -> item.geometry?.let { g -> sendRoute(item.toUserId, item.title.orEmpty(), Route(g, item.distance), context, {}, {}); null }
                else -> item.text?.let { messageJson(item.id, item.fromName.orEmpty(), it, item.toUserId) }
            } ?: continue
            // Routes never reach this line: sendRoute transmits their head and parts itself, and
            // its branch yields null.
            radio.sendPrivate(obj)
            _stats.update { it.copy(down = it.down + 1) }
        }
    }

    /**
     * Online means signed in and not in offline mode; this test chooses gateway behaviour over
     * local storage throughout the bridge.
     */
    fun online(): Boolean = repo.user.value != null && !repo.offlineMode.value

    /**
     * Empty before a config is loaded.
     */
    fun peopleNames(): Map<Long, String> = config?.people.orEmpty().associate { it.userId to it.name }

    /** SAR uses the fixed SAR channel; a team uses the channel its server config gives. */
    fun channel(): Pair<String, String> {
        val group = repo.selectedGroup.value
        // The configured channel is used only for a selected non-SAR group whose config has a
        // non-empty PSK. In every other case the fixed SAR channel and key are used.
        val ch = config?.channel?.takeIf { group != null && !group.isSar && it.psk.isNotEmpty() }
        // A blank configured name falls back to the group's name. group is non-null here, because
        // ch is only kept when a group is selected.
        return if (ch == null) MeshSar.CHANNEL to MeshSar.PSK else ch.name.ifBlank { group!!.name } to ch.psk
    }

    fun matchesChannel(): Boolean = channel().let { (name, psk) -> radio.matches(name, psk) }

    fun setAutoConfigure(on: Boolean) = prefs.edit().putBoolean("autoConfigure", on).apply()

    suspend fun configure(): Boolean {
        val (name, psk) = channel()
        val me = repo.user.value
        val long = me?.name ?: "RiderShare"
        // The long owner name is the rider's name, or RiderShare when signed out. The short name
        // is its first four letters or digits, so "Rider 7" gives "Ride", and a name with none
        // gives "RS".
        return radio.configure(name, psk, long, long.filter { it.isLetterOrDigit() }.take(4).ifEmpty { "RS" })
    }

    suspend fun loadConfig(groupId: Long) {
        // An unknown group id is ignored and leaves the old config in place.
        val group = repo.groups.value.firstOrNull { it.id == groupId } ?: return
        config = repo.api.meshConfig(groupId, group.isSar)
    }

    suspend fun onReady() {
        // Tells the server which node this phone's radio is; failures are ignored.
        if (online()) runCatching { repo.api.setMeshNode(radio.state.value.myNode) }
        val now = System.currentTimeMillis()
        // Auto-configure runs only when the switch is on, the channel differs and a minute has
        // passed. configure makes the radio reboot and become ready again, and the time guard
        // stops that next onReady from configuring straight away.
        if (prefs.getBoolean("autoConfigure", false) && !matchesChannel() && now - lastAutoConfig > 60_000) {
            // Stamped before configure runs, so a configure that fails is not retried within the
            // minute either.
            lastAutoConfig = now
            configure()
        }
        // Flushes the server outbox at once instead of waiting for the next 30 s tick.
        if (online()) runCatching { tick() }
    }

    /**
     * Null when no config is loaded or when the node belongs to nobody in it.
     */
    private fun personOf(node: Long) = config?.people?.firstOrNull { it.node == node }

    suspend fun onAir(src: MeshRadio, p: MeshPacketIn) {
        // This phone's own packets echoed back by the mesh are ignored.
        if (radio.isMine(p.from)) return
        // Both radios can hear the same packet, so the (node, id) pair decides freshness. Once 500
        // pairs are stored, adding a new one drops the oldest.
        val fresh = synchronized(seen) { seen.add(p.from to p.id).also { if (seen.size > 500) seen.remove(seen.first()) } }
        if (!fresh) return
        _stats.update { it.copy(heard = it.heard + 1) }
        // A slot with no entry yet starts counting from Air().
        _air.update { it + (src.slot to (it[src.slot] ?: Air()).let { a -> a.copy(heard = a.heard + 1) }) }
        val person = personOf(p.from)
        if (person != null) _heardBy.update { it + (person.userId to Heard(System.currentTimeMillis(), p.hops, p.rssi)) }
        // Relaying happens before the packet is handled, and it also covers packets from unknown
        // nodes.
        if (radio.bridging()) relay(src, p)
        // A known person's configured name takes precedence over the radio's node name.
        val name = person?.name ?: p.fromName
        val dp = p.dp
        // Cases are checked in this order: text, then position, then private JSON.
        when {
            // Online, heard texts go to the server group chat with a radio prefix; offline they
            // appear locally as group messages.
            p.text != null -> if (online()) uplinkMessage(p, "📻 $name: ${p.text}") else heardMessage(p.id, name, p.text, null)
            p.lat != null && p.lng != null -> {
                // Only positions of known people go on the local map.
                if (person != null) heardRiders(listOf(RiderLocation(person.userId, name, person.color ?: "#2E7D32", p.lat, p.lng, updatedAt = Instant.now().toString())))
                // Online, every fresh position is uploaded, whether or not the node is known.
                if (online()) uplink(buildJsonObject {
                    put("node", p.from); put("name", name); put("lat", p.lat); put("lng", p.lng)
                    p.hops?.let { put("hops", it) }; p.rssi?.let { put("rssi", it) }
                })
            }
            dp != null -> onPrivate(p, dp, name)
        }
    }

    /** Repeats a packet heard on one radio on the other one. */
    private fun relay(src: MeshRadio, p: MeshPacketIn) {
        // Needs another radio that is ready; with only one ready radio nothing is repeated.
        val other = radio.radios.firstOrNull { it !== src && it.state.value.ready } ?: return
        // Texts and private packets keep their original id, while positions go out as a fresh
        // position with a new id.
        val sentId = when {
            p.text != null -> other.sendText(p.text, p.id)
            p.lat != null && p.lng != null -> other.sendPosition(p.lat, p.lng)
            p.dp != null -> other.sendPrivate(p.dp, p.id)
            else -> null
        }
        // Counted on the radio the packet was repeated onto, and only when the send was queued.
        if (sentId != null) _air.update { it + (other.slot to (it[other.slot] ?: Air()).let { a -> a.copy(relayedIn = a.relayedIn + 1) }) }
    }

    private suspend fun uplink(event: JsonObject) {
        val group = repo.selectedGroup.value
        runCatching {
            // SAR groups, and any group when meshForAll is set, upload to the group; otherwise the
            // event goes to the free endpoint.
            if (group != null && (group.isSar || repo.meshForAll)) repo.api.meshUplink(group.id, listOf(event), group.isSar)
            else repo.api.meshUplinkFree(listOf(event))
        }.onSuccess { _stats.update { it.copy(up = it.up + 1) } }
    }

    private suspend fun uplinkMessage(p: MeshPacketIn, text: String, toUserId: Long? = null) {
        // With no selected group the message is dropped.
        val group = repo.selectedGroup.value ?: return
        // The packet's node and id go along with the text.
        up { repo.api.sendGroupMessage(group.id, text, mesh = p.from to p.id, toUserId = toUserId) }
    }

    /** An upload of what was heard, counted when it goes through. */
    private suspend fun up(call: suspend () -> Any) = runCatching { call() }.onSuccess { _stats.update { it.copy(up = it.up + 1) } }

    /**
     * Gives null when the key is missing or not a number, where optDouble would give NaN.
     */
    private fun JSONObject.num(key: String) = (opt(key) as? Number)?.toDouble()

    private fun heardMessage(id: Long, from: String, text: String, toUserId: Long?) {
        // Direct messages meant for another user are not shown.
        if (toUserId != null && toUserId != repo.user.value?.id) return
        // The sender gets user id 0 and a fixed green colour.
        repo.addMeshMessage(Message(id = id, groupId = repo.selectedGroup.value?.id, fromUserId = 0, fromName = from,
            fromColor = "#2E7D32", toUserId = toUserId, text = text, createdAt = Instant.now().toString()))
    }

    private fun heardRiders(list: List<RiderLocation>) {
        // Drops any earlier entry of the same users and appends the new ones, so each user keeps
        // one entry.
        repo.meshRiders.update { old -> (old.filter { o -> list.none { it.userId == o.userId } } + list) }
    }

    /** A message's packet; without [id] (one not yet on the server) it has no "i". */
    private fun messageJson(id: Long?, from: String, text: String, toUserId: Long?) =
        JSONObject().put("t", "m").put("i", id).put("f", from).put("x", text).put("u", toUserId)

    private suspend fun onPrivate(p: MeshPacketIn, dp: JSONObject, name: String) {
        // The route request number, 0 when absent, as in packets that are not about routes.
        val r = dp.optInt("r")
        // Offline, messages are shown locally, and "u" 0 means to everyone. Online, only riders'
        // own messages (no "i") are uploaded, because server messages carry an "i". SOS and
        // reports go up only online. Position lists hold [userId, name, lat, lng, age in minutes],
        // so age 5 dates the fix 300 s back.
        when (dp.optString("t")) {
            "m" -> if (!online()) heardMessage(dp.optLong("i", p.id), dp.optString("f", name), dp.optString("x"), dp.optLong("u").takeIf { it != 0L })
                // A rider's own message (a server's has its id) goes up with the packet's node and id.
                else if (!dp.has("i")) uplinkMessage(p, "📻 ${dp.optString("f", name)}: ${dp.optString("x")}", dp.optLong("u").takeIf { it != 0L })
            "sos" -> if (online()) up { repo.api.sarSos(dp.optLong("o"), dp.num("lat"), dp.num("lng"), dp.optString("n").ifEmpty { null }, p.from to p.id) }
            "rep" -> if (online()) up { repo.api.sarReport(dp.optLong("o"), dp.optString("x"), dp.num("lat"), dp.num("lng"), p.from to p.id) }
            "poi" -> if (!online()) {
                // An offline POI takes the negated packet id as its id, with no creator id.
                val poi = Poi(-p.id, repo.selectedGroup.value?.id ?: 0, 0, dp.optString("n"), lat = dp.optDouble("lat"),
                    lng = dp.optDouble("lng"), createdAt = Instant.now().toString(), category = dp.optString("c").ifEmpty { null })
                // A POI with the same name replaces the earlier one.
                repo.meshPois.update { old -> old.filter { it.name != poi.name } + poi }
                // Recomputes the visible POI list, so heard POIs show at once.
                repo._pois.value = repo.withMeshPois(repo._pois.value)
            }
            "pos" -> if (!online()) dp.optJSONArray("p")?.let { ps ->
                heardRiders((0 until ps.length()).map { ps.getJSONArray(it) }.map { a ->
                    RiderLocation(a.getLong(0), a.getString(1), "#1565C0", a.getDouble(2), a.getDouble(3),
                        updatedAt = Instant.now().minusSeconds(a.optLong(4) * 60).toString())
                })
            }
            "task" -> if (!online() && dp.optLong("u") == repo.user.value?.id) dp.optJSONObject("j")?.let { j ->
                val task = ApiClient.json.decodeFromString(SarTask.serializer(), j.toString())
                // Offline and addressed to this rider: the task replaces any task with the same
                // id.
                repo._mySarTasks.update { old -> old.filter { it.id != task.id } + task }
            }
            "rq" -> if (online()) answerRouteRequest(dp, p)
            "rm" -> sent[r]?.let { MeshBridgeRouteResend((0 until dp.optJSONArray("x").let { it?.length() ?: 0 }).map { dp.getJSONArray("x").getInt(it) }, this, it).resend() }
            "ra" -> {
                // A head addressed to another rider is ignored; a missing or 0 "u" means anyone.
                if (dp.optLong("u").let { it != 0L && it != repo.user.value?.id }) return
                // A head for this phone's own request feeds its Pending. Otherwise the foreign
                // route is registered with its head, once per request number.
                val pend = pending[r] ?: arriving.getOrPut(r) { dp to Pending() }.second
                // Only the first head sizes the parts array, so a repeated head keeps the parts
                // already received.
                if (pend.parts == null) pend.parts = arrayOfNulls(dp.optInt("n"))
                pend.any = true
                pend.lastPart = System.currentTimeMillis()
                partArrived(r, pend)
            }
            "rp" -> {
                // Parts for an unknown number, or parts that arrive before a head sized the array,
                // are dropped.
                val pend = pending[r] ?: arriving[r]?.second ?: return
                val parts = pend.parts ?: return
                // An index outside 0..n-1 is ignored.
                val i = dp.optInt("i", -1).takeIf { it in parts.indices } ?: return
                parts[i] = Base64.decode(dp.optString("d"), Base64.NO_WRAP)
                pend.any = true
                pend.lastPart = System.currentTimeMillis()
                partArrived(r, pend)
            }
        }
    }

    private fun partArrived(r: Int, pend: Pending) {
        val parts = pend.parts ?: return
        val head = arriving[r]?.first
        val got = parts.count { it != null }
        // Progress is published only for foreign routes; this phone's own requests are reported by
        // the poller in route().
        if (head != null) _incomingRoute.value = IncomingRoute(head.optString("f"), head.optString("ti"), got, parts.size)
        // With 3 parts of which only 0 and 2 are in, got is 2, so the route keeps waiting.
        if (got < parts.size) return
        // Parts are joined in index order; every part is non-null here because got equals the
        // size.
        val route = MeshRoute.decode(parts.fold(ByteArray(0)) { acc, b -> acc + b!! })
        // For this phone's own request, the decoded route (possibly null) wakes the waiter;
        // route() removes the Pending.
        if (head == null) { pend.done.complete(route); return }
        arriving.remove(r)
        _incomingRoute.value = null
        // A route that fails to decode is dropped without notice.
        if (route != null) _receivedRoute.value = ReceivedRoute(System.currentTimeMillis(), route, head.optString("ti"), head.optString("f"))
    }

    fun consumeReceivedRoute() { _receivedRoute.value = null }

    /** A gateway plans the route an offline rider asked for and sends it back in parts. */
    private suspend fun answerRouteRequest(dp: JSONObject, p: MeshPacketIn) {
        // Points arrive as [lat, lng] pairs; without them there is nothing to plan.
        val ps = dp.optJSONArray("p") ?: return
        val points = (0 until ps.length()).map { ps.getJSONArray(it) }.map { Waypoint(it.getDouble(0), it.getDouble(1)) }
        // Mode defaults to ride, and an empty style is sent as null. If planning or encoding
        // fails, nothing is sent.
        val route = runCatching { repo.api.navigationRoute(points, dp.optString("m", "ride"), null, dp.optString("s").ifEmpty { null }) }.getOrNull()
        val data = route?.let { MeshRoute.encode(it) } ?: return
        // The answer reuses the asker's request number, so the asker's Pending catches it. "u" is
        // the asker's user id when the node is a known person; otherwise org.json leaves the key
        // out.
        transmit(dp.optInt("r"), JSONObject().put("u", personOf(p.from)?.userId), data)
    }

    /** Sends a route as a head object and its parts, 700 ms apart; kept for "rm" requests. */
    private suspend fun transmit(r: Int, head: JSONObject, data: ByteArray, onProgress: (Pair<Int, Int>) -> Unit = {}): Boolean {
        val chunks = MeshRoute.chunks(data)
        // Each chunk becomes an "rp" part holding the request number, its index and the Base64
        // bytes.
        val parts = chunks.mapIndexed { i, c -> JSONObject().put("t", "rp").put("r", r).put("i", i).put("d", Base64.encodeToString(c, Base64.NO_WRAP)) }
        // "n" tells receivers how many parts to expect.
        head.put("t", "ra").put("r", r).put("n", parts.size)
        // Stored before sending, so an "rm" can be answered even if this send stops midway.
        // Entries older than 10 minutes are pruned on every send.
        sent[r] = Triple(System.currentTimeMillis(), head, parts)
        sent.entries.removeIf { System.currentTimeMillis() - it.value.first > 600_000 }
        // The head goes first; if it cannot be queued, no part is sent.
        if (radio.sendPrivate(head) == null) return false
        // Parts follow 700 ms apart, so 3 parts take about 2.1 s and report (1,3), (2,3) and
        // (3,3).
        parts.forEachIndexed { i, part ->
            delay(700)
            radio.sendPrivate(part) ?: return false
            onProgress(i + 1 to parts.size)
        }
        return true
    }

    /** Shares a route over the radio with one rider, or everyone when [toUserId] is null. */
    suspend fun sendRoute(toUserId: Long?, title: String, route: Route, context: Context, onProgress: (Pair<Int, Int>) -> Unit, onDone: (Boolean) -> Unit) {
        val data = MeshRoute.encode(route)
        // A route that cannot be encoded reports failure at once.
        if (data == null) { onDone(false); return }
        // A null "u" is left out of the head, so every receiver reads 0 and accepts the route.
        val head = JSONObject().put("ti", title).put("f", repo.user.value?.name.orEmpty()).put("u", toUserId)
        onDone(transmit(requestNumber(), head, data, onProgress))
    }

    /**
     * Masked to 31 bits, so the request number is a non-negative Int.
     */
    private fun requestNumber() = (MeshRadio.newId() and 0x7FFFFFFF).toInt()

    /** A route asked over the radio from whichever gateway hears it. */
    override suspend fun route(points: List<Waypoint>, mode: String, style: String, onProgress: (got: Int, total: Int) -> Unit): Route? {
        val r = requestNumber()
        val pend = Pending()
        // Registered before the request goes out, so the answer's head finds its Pending.
        pending[r] = pend
        val req = JSONObject().put("t", "rq").put("r", r).put("m", mode).put("s", style)
        // If the request cannot be queued, the call returns null and unregisters the request.
        radio.sendPrivate(routeWithPoints(req, points, this)) ?: return null.also { pending.remove(r) }
        // Reports received and total parts every 500 ms until the result is in.
        val progress = scope.launch {
            while (true) { delay(500); pend.parts?.let { ps -> onProgress(ps.count { it != null }, ps.size) } }
        }
        return try {
            // Gives up with null after 3 minutes.
            withTimeoutOrNull(180_000) { MeshBridgeRouteResult(pend, this@MeshBridge, r, req, points).fetch() }
        } finally {
            // The poller and the Pending are removed whatever the outcome.
            progress.cancel()
            pending.remove(r)
        }
    }

    /** Puts [obj] on the air: the node it goes from and the packet's id. */
    private fun onAir(obj: JSONObject): Pair<Long, Long>? {
        // The first ready radio's node is reported as the sender. The result is null when no radio
        // is ready or the packet is not queued.
        val node = radio.radios.firstOrNull { it.state.value.ready }?.state?.value?.myNode ?: return null
        return radio.sendPrivate(obj)?.let { node to it }
    }

    /**
     * A rider's own message carries no "i", so a gateway uploads it.
     */
    override fun message(text: String, toUserId: Long?) = onAir(messageJson(null, repo.user.value?.name.orEmpty(), text, toUserId))

    override fun sos(operationId: Long, lat: Double?, lng: Double?, note: String?) =
        onAir(JSONObject().put("t", "sos").put("o", operationId).put("lat", lat).put("lng", lng).put("n", note))

    override fun report(operationId: Long, text: String, lat: Double?, lng: Double?) =
        onAir(JSONObject().put("t", "rep").put("o", operationId).put("x", text).put("lat", lat).put("lng", lng))

    suspend fun serverMessage(m: Message) {
        // Only non-system messages of the selected group go out, online with a ready radio, and
        // each message id only once.
        if (!online() || m.system || !radio.state.value.ready || m.groupId != repo.selectedGroup.value?.id || !relayed.add(m.id)) return
        radio.sendPrivate(messageJson(m.id, m.fromName, m.text, m.toUserId)) ?: return
        _stats.update { it.copy(down = it.down + 1) }
    }

    suspend fun serverTask(t: SarTask) {
        // Only tasks of riders heard on the radio go out, each once.
        if (!online() || !radio.state.value.ready || _heardBy.value[t.assigneeId] == null || !relayed.add(-t.id)) return
        // Only the first 10 points of the task go out.
        val brief = JSONObject(ApiClient.json.encodeToString(SarTask.serializer(), t.copy(points = t.points.take(10))))
        radio.sendPrivate(JSONObject().put("t", "task").put("u", t.assigneeId).put("j", brief)) ?: return
        _stats.update { it.copy(down = it.down + 1) }
    }

    /**
     * routeWithPoints copies the request through its string form, so the request object itself
     * never gets a "p" field.
     */
    companion object {
        /** The route request with its points as [lat, lng] pairs. */
        fun routeWithPoints(req: JSONObject, points: List<Waypoint>, bridge: MeshBridge): JSONObject =
            JSONObject(req.toString()).put("p", JSONArray(points.map { JSONArray(listOf(it.lat, it.lng)) }))
    }
}
