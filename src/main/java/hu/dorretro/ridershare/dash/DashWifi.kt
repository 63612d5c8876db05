/*
 * Connects the phone to the dash display by one of three routes: a Wi-Fi network request for the
 * display's access point, a Wi-Fi Direct group that the display owns, or the phone's own hotspot
 * that the display joins. When a phone/display address pair is found, it hands a DashLink to the
 * Listener. start() picks the route from the pairing data, the transport choice and the stored
 * winning transport, and each route then runs its own retry loop on a main-looper Handler.
 * Blocking address lookups run on worker threads and post their results back to that Handler.
 * stop() sets a flag that every loop and posted callback checks, clears pending handler work, and
 * releases the network callback and the P2P channel, so start() can be called again afterwards.
 */
package hu.dorretro.ridershare.dash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.concurrent.thread

/** A Wi-Fi réteg: a nyugta és a választott átvitel alapján Wi-Fi ponton, Wi-Fi Directen
 * vagy a telefon hotspotján át építi fel a kapcsolatot. LinkUp-ot ad. */
class DashWifi(
    private val context: Context,
    private val pairing: DashPairing,
    private val store: DashStore,
    private val transport: TransportChoice,
    private val listener: Listener,
) {
    /**
     * Link events can repeat: after onLinkLost a mode may retry and call onLinkUp again with a new
     * DashLink, and the hotspot mode also reports a fresh link when the tether interface changes.
     */
    interface Listener {
        fun onLinkUp(link: DashLink)
        fun onLinkLost()
        fun onWifiStatus(text: String)
        fun onWifiError(text: String)
        /** A kijelző hosszabb ideje nem látszik: a kapcsolat csendben leáll. */
        fun onDashGone() {}
    }

    /**
     * Every retry timer, timeout and posted system callback in this class runs through this
     * Handler, which is why stop() can cancel all pending work with one
     * removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The !! makes construction throw if there is no ConnectivityManager, whereas a missing
     * WifiManager only skips the Wi-Fi-enabled check in requestAp.
     */
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!
    private val wifi = context.applicationContext.getSystemService(WifiManager::class.java)

    /** Ez a futás melyik módot próbálja. */
    var kind: String = ""
        /**
         * choose() sets this first, and then each mode entry (requestAp, startP2p, startHotspot)
         * overwrites it, so it follows fallbacks between modes too.
         */
        private set

    /**
     * Checked at the top of every loop and inside posted callbacks, because worker threads started
     * before stop() can still post results afterwards.
     */
    private var stopped = false
    /**
     * Resetting stopped here is what lets an instance that was stopped be started again.
     */
    fun start() {
        stopped = false
        kind = choose()
        DashLog.i(TAG, "$kind (${pairing.ssid})")
        when (kind) {
            HOTSPOT -> startHotspot()
            "" -> startP2p()
            else -> requestAp()
        }
    }

    fun stop() {
        // Set before anything is released, so that results posted later by running scan or lookup
        // threads are ignored.
        stopped = true
        // A later start must report its link afresh, so the live-link marks go with the stop.
        apFormed = false
        hotspotUp = null
        handler.removeCallbacksAndMessages(null)
        releaseAp()
        teardownP2p()
    }

    /**
     * Decision order: the phone-hotspot pairing without a password wins outright, then the
     * transport choice sets byMac from the advertised capabilities, then in AUTO the stored winner
     * for this SSID may override it, and finally a non-direct pairing with a password but no MAC
     * is pushed off byMac. Example: AUTO with supportsP2p=true and supportsAp=false gives
     * byMac=true.
     */
    private fun choose(): String {
        val p = pairing
        // Telefonos hotspot mód: jelszó nélkül a telefon hotspotját használjuk
        if (p.phoneHotspot && p.password.isEmpty()) return HOTSPOT
        // A választott átvitel és a nyugtában hirdetett lehetőségek alapján
        var byMac = when (transport) {
            // True unless the pairing advertises only AP: supportsP2p=false with supportsAp=true
            // gives false, and every other combination gives true.
            TransportChoice.P2P -> !(!p.supportsP2p && p.supportsAp)
            TransportChoice.AP -> false
            // && binds tighter than ||, so this reads as (P2P only) or (direct, no AP, no
            // password).
            TransportChoice.AUTO -> p.supportsP2p && !p.supportsAp || (p.isDirect && !p.supportsAp &&
                    p.password.isEmpty())
        }
        // AUTO: ami korábban működött, azzal próbálkozunk
        if (transport == TransportChoice.AUTO) {
            // The stored winner only changes byMac when the pairing still advertises the matching
            // capability, so a stale record cannot force an unsupported mode.
            when (store.winningTransport(p.ssid)) {
                "" -> if (p.supportsAp) byMac = false
                "" -> if (p.supportsP2p) byMac = true
                else -> {}
            }
        }
        // MAC és közvetlen mód nélkül, jelszóval a Wi-Fi pontot választjuk
        if (byMac && !p.isDirect && p.mac == null && p.password.isNotEmpty()) byMac = false
        return if (byMac) "" else ""
    }

    /** Állapotszöveg továbbítása a hallgatónak. */
    private fun status(text: String) = listener.onWifiStatus(text)

    // ── Wi-Fi pont mód ───────────────────────────────────────────────────────

    /** Sikertelen Wi-Fi pont kérések száma, amíg még sosem csatlakoztunk. */
    private var apFails = 0
    /**
     * True from a successful reportAp until apLost. It stops reportAp from reporting the same
     * network twice, since both onAvailable and onLinkPropertiesChanged call it.
     */
    private var apFormed = false
    /** Volt-e valaha sikeres csatlakozás a Wi-Fi pontra. */
    private var apEverJoined = false
    /**
     * Each request gets a new callback object, and the identity checks in its methods drop events
     * from a request that has since been replaced or released.
     */
    private var apCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Counts reconnect attempts after the first successful join. It is reset to zero by a new join
     * or by the display reappearing during the quiet wait.
     */
    private var apRetries = 0

    private fun requestAp() {
        if (stopped) return
        kind = ""
        // Releasing the previous request first keeps at most one network callback registered.
        releaseAp()
        // Kikapcsolt Wi-Fi mellett később újrapróbáljuk
        if (wifi != null && !wifi.isWifiEnabled) {
            listener.onWifiError("")
            handler.postDelayed({ requestAp() }, 2_000)
            return
        }
        // Kikapcsolt helymeghatározásnál az Android nem találja meg a kijelző Wi-Fi-jét
        val locMgr = context.getSystemService(LocationManager::class.java)
        // Only a warning: the request still goes ahead with location off.
        if (locMgr != null && !locMgr.isLocationEnabled) {
            listener.onWifiError("Kapcsold be a helymeghatározást (GPS / Hely) – nélküle az Android nem keresi meg a kijelző Wi-Fi-jét.")
        }
        // Első csatlakozás: a telefon a saját ablakában kérdezi, hogy jóváhagyja-e – addig
        // hosszabb az időkorlát. Minden további csatlakozás csendes (korábbi engedély).
        val first = !store.approved(pairing.ssid)
        // The approval flag is set in reportAp, so only the attempts before the first successful
        // join get the long 90 s wait for the system approval dialog.
        val timeout = if (first) 90_000 else 12_000
        val specifier = WifiNetworkSpecifier.Builder().setSsid(pairing.ssid).apply {
            // Without a password the specifier describes an open network.
            if (pairing.password.isNotEmpty()) setWpa2Passphrase(pairing.password)
        }.build()
        // Removing the INTERNET capability lets the request match a display network that offers no
        // internet access.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // These callbacks arrive off the main looper. Posting them onto the handler keeps all
        // state changes on one thread, and the identity check runs at that point.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { if (apCallback === this) reportAp(network, null) }
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                handler.post { if (apCallback === this) reportAp(network, lp) }
            }
            override fun onLost(network: Network) {
                handler.post { if (apCallback === this) apLost() }
            }
            // Called when the timeout passed to requestNetwork expires, or when the request cannot
            // be fulfilled. It is handled like a lost link.
            override fun onUnavailable() {
                DashLog.add("Wi-Fi kérés: nem jött létre (nem jóváhagyott / nem található / időtúllépés)")
                handler.post { if (apCallback === this) apLost() }
            }
        }
        apCallback = cb
        val ssid = pairing.ssid
        status(
            if (first) "Csatlakozás: „$ssid” – hagyd jóvá a telefon felugró ablakában"
            else "Csatlakozás: „$ssid"
        )
        DashLog.add("Wi-Fi kérés: ssid=${ssid} jelszóval=${pairing.password.isNotEmpty()} " +
            "várakozás=${timeout / 1000}s (első=${first})")
        try {
            cm.requestNetwork(request, cb, timeout)
        } catch (e: Exception) {
            apCallback = null
            listener.onWifiError("Wi-Fi kérés hiba: ${e.message}")
            handler.postDelayed({ requestAp() }, 5_000)
        }
    }

    /**
     * Returns without marking the link formed if no link properties are available yet or
     * DashNet.phoneAddress yields nothing, so a later onLinkPropertiesChanged gets another chance.
     */
    private fun reportAp(network: Network, given: LinkProperties?) {
        if (apFormed || stopped) return
        val lp = given ?: cm.getLinkProperties(network) ?: return
        val (phone, prefix) = DashNet.phoneAddress(lp) ?: return
        // The display address may be null. The status then shows "?" and the DashLink carries a
        // null display address.
        val dash = DashNet.dashAddress(lp, phone, prefix)
        apFormed = true
        apEverJoined = true
        apRetries = 0
        // Recording approval switches later requests to the short 12 s timeout, and recording the
        // winner steers AUTO toward this mode next time.
        store.setApproved(pairing.ssid)
        store.setWinningTransport(pairing.ssid, "")
        status("${pairing.ssid}${radioInfo(network)} · telefon ${phone.hostAddress}${dash?.hostAddress ?: "?"}")
        listener.onLinkUp(DashLink("", network, phone, dash, prefix))
    }

    /** Sáv, jelerősség és sebesség – Android 12-től olvasható ki a Wi-Fi adatokból. */
    private fun radioInfo(network: Network): String {
        // Below Android 12 (API S) no radio details are added to the status line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return ""
        val info = cm.getNetworkCapabilities(network)?.transportInfo as? WifiInfo ?: return ""
        // Frequencies of 4900 MHz and above take the first label, all lower ones the second.
        val band = if (info.frequency >= 4900) "" else ""
        return " ($band, ${info.rssi}${info.linkSpeed}"
    }

    /**
     * Handles both a lost live link and a request that never formed. onLinkLost is only sent when
     * a link had actually been reported.
     */
    private fun apLost() {
        val wasFormed = apFormed
        apFormed = false
        releaseAp()
        if (wasFormed) listener.onLinkLost()
        if (stopped) return
        // Még sosem csatlakoztunk: AUTO módban két sikertelen kérés után Wi-Fi Directre váltunk
        if (!apEverJoined && !wasFormed) {
            if (++apFails >= 2 && transport == TransportChoice.AUTO
                && pairing.supportsP2p) {
                apFails = 0
                status("A Wi-Fi pont nem válaszol – Wi-Fi Directtel próbálom")
                startP2p()
                return
            }
        }
        // A kijelző korábban már elérhető volt, de most nem látszik: csendes figyelés
        if (apEverJoined && apRetries >= 1
            && DashAuto.seen(context, pairing.ssid) == false) {
            waitQuietly()
            return
        }
        // Élő kapcsolat után gyors első újrapróba, utána egyre ritkábban; különben 4 mp-enként
        val delay: Long
        if (!apEverJoined) {
            delay = 4_000
        } else {
            // Backoff after a live link, by apRetries: 1 gives 300 ms, 2 gives 2.5 s, 3 gives 5 s,
            // 6 gives 12.5 s, and 7 or more stay capped at 15 s.
            apRetries++
            delay = if (apRetries == 1) 300 else minOf(2_500L * (apRetries - 1), 15_000)
        }
        status(
            if (apEverJoined) ""
            else "A kijelző Wi-Fi-je nem érhető el – újrapróbálom (be van kapcsolva a telefon " +
                "kapcsolat képernyő?)"
        )
        handler.postDelayed({ requestAp() }, delay)
    }

    /**
     * Zero means no quiet wait is running. Otherwise it holds the time the wait began, which the
     * two-minute limit is measured from.
     */
    private var goneSince = 0L
    /**
     * Polls every 8 s. If seen() stops returning false, the wait resets and a new request starts.
     * If the display is still unseen, the quiet period ends at the first check past 120 s (the
     * 16th check, about 128 s in) with onDashGone, and the loop stops there.
     */
    private fun waitQuietly() {
        if (stopped) return
        val now = System.currentTimeMillis()
        if (goneSince == 0L) {
            goneSince = now
            status("A kijelző nem látszik (motor kikapcsolva?) – csendben figyelem, és csatlakozom, amint megjelenik")
        }
        handler.postDelayed({
            if (stopped) return@postDelayed
            if (DashAuto.seen(context, pairing.ssid) != false) {
                DashLog.i(TAG, "")
                goneSince = 0L
                apRetries = 0
                requestAp()
            } else if (System.currentTimeMillis() - goneSince > 120_000) {
                // Két perc csend után a vezérlést visszaadjuk az automatikának
                DashLog.i(TAG, "A kijelző 2 perce nem látszik – a kapcsolat csendben leáll (az automatika újraindítja)")
                goneSince = 0L
                listener.onDashGone()
            } else waitQuietly()
        }, 8_000)
    }

    private fun releaseAp() {
        // The field is cleared before unregistering, so events already posted by this callback
        // fail their identity check. An unregister failure is ignored.
        val cb = apCallback ?: return
        apCallback = null
        runCatching { cm.unregisterNetworkCallback(cb) }
    }

    // ── Wi-Fi Direct mód ─────────────────────────────────────────────────────
    // A kijelző a csoport-tulajdonos: a csoportjához csatlakozunk.

    private var p2p: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Set when a connection needs a peer address that is not known yet, or after a MAC connection
     * fails. The first matching PEERS_CHANGED result consumes it.
     */
    private var pendingPeerMatch = false
    private var p2pFormed = false
    /**
     * p2pFormed means a formed group has been seen, and p2pUp means a link was reported to the
     * listener. checkGroup only sends onLinkLost when p2pUp is set.
     */
    private var p2pUp = false

    /**
     * Sequence: tear down the previous session, open a channel on the main looper, register the
     * broadcast receiver, arm the timeout, then discover peers. connectP2p runs only if discovery
     * starts successfully.
     */
    private fun startP2p() {
        if (stopped) return
        kind = ""
        teardownP2p()
        val mgr = context.getSystemService(WifiP2pManager::class.java)
        val ch = mgr?.initialize(context, Looper.getMainLooper(), null)
        if (mgr == null || ch == null) {
            listener.onWifiError("A Wi-Fi Direct nem érhető el ezen a telefonon.")
            // Jelszó birtokában a Wi-Fi ponttal próbálkozunk
            if (pairing.password.isNotEmpty()) requestAp()
            return
        }
        p2p = mgr
        channel = ch

        val rcv = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Peer-list changes are ignored unless a match is pending. Connection changes
                // always re-read the group state.
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION ->
                        if (pendingPeerMatch) matchPeers()
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> checkGroup()
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) ==
                            WifiP2pManager.WIFI_P2P_STATE_DISABLED) status("")
                    }
                }
            }
        }
        receiver = rcv
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        // Registered as not exported, so only system broadcasts for these actions reach the
        // receiver.
        ContextCompat.registerReceiver(context, rcv, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Ha van Wi-Fi pont adat, rövidebb ideig várunk a Wi-Fi Directre (ld. onP2pTimeout)
        handler.postDelayed(p2pTimeout, if (hasCredentialsForAp()) 12_000 else 40_000)
        status("")

        try {
            // A failed discovery start is only logged through action(), and recovery is left to
            // the timeout.
            mgr.discoverPeers(ch, action("peer-keresés") { connectP2p() })
        } catch (e: SecurityException) {
            listener.onWifiError("")
        }
    }

    /**
     * A single Runnable instance, so that removeCallbacks can cancel exactly this timeout.
     */
    private val p2pTimeout = Runnable { onP2pTimeout() }

    /**
     * A direct pairing with a password first tries joining by group name and passphrase. If the
     * config cannot be built or the connect fails, it falls back to macJoin with the pairing's
     * MAC.
     */
    private fun connectP2p() {
        val mgr = p2p ?: return
        val ch = channel ?: return
        // Közvetlen P2P: a nyugta csoportnevével és jelszavával csatlakozunk, MAC nélkül
        if (pairing.isDirect && pairing.password.isNotEmpty()) {
            // runCatching turns a Builder exception into null, which sends the flow to the MAC
            // join instead.
            val cfg = runCatching {
                WifiP2pConfig.Builder()
                    .setNetworkName(pairing.ssid)
                    .setPassphrase(pairing.password)
                    .enablePersistentMode(false)
                    .build()
            }.getOrNull()
            if (cfg != null) {
                status("Wi-Fi Direct: csatlakozás „${pairing.ssid}” csoporthoz…")
                try { mgr.connect(ch, cfg, action("csatlakozás", { macJoin() })) }
                catch (e: SecurityException) { listener.onWifiError("") }
                return
            }
        }
        macJoin(pairing.mac)
    }

    /** MAC-címes csatlakozás; ismeretlen MAC esetén a peerlistából illesztünk (matchPeers). */
    private fun macJoin(mac: String? = pairing.mac) {
        val mgr = p2p ?: return
        val ch = channel ?: return
        // With no MAC, nothing connects now. The next peers-changed broadcast runs matchPeers,
        // which calls back here with the matched address.
        if (mac == null) {
            pendingPeerMatch = true
            return
        }
        status("$mac")
        fun doConnect() {
            val cfg = WifiP2pConfig().apply {
                deviceAddress = mac
                wps.setup = WpsInfo.PBC
            }
            try {
                // When a connect fails, peer matching is re-armed and discovery restarted, so the
                // next peers-changed broadcast retries with a freshly matched address.
                mgr.connect(ch, cfg, action("csatlakozás (MAC)", onFail = {
                    pendingPeerMatch = true
                    runCatching { mgr.discoverPeers(ch, action("peer-keresés")) }
                }))
            } catch (e: SecurityException) { listener.onWifiError("") }
        }
        // Csatlakozás előtt leállítjuk a peer-keresést; a kimenetelétől függetlenül csatlakozunk
        try { mgr.stopPeerDiscovery(ch, action("", onFail = { doConnect() }, onDone = { doConnect() })) }
        catch (e: SecurityException) { listener.onWifiError("") }
    }

    private fun hasCredentialsForAp() = pairing.supportsAp && pairing.password.isNotEmpty()

    /** Peerlistából a nyugta MAC-jére (vagy nevére) illesztünk; az utolsó bájtban ±1 eltérést
        is elfogadunk. */
    private fun matchPeers() {
        val mgr = p2p ?: return
        val ch = channel ?: return
        // The pending flag is checked again inside the asynchronous callback, because an earlier
        // peer-list result may already have consumed it.
        try { mgr.requestPeers(ch) { list ->
            val match = list?.deviceList?.firstOrNull { matches(it) } ?: return@requestPeers
            if (!pendingPeerMatch) return@requestPeers
            pendingPeerMatch = false
            macJoin(match.deviceAddress)
        } } catch (e: SecurityException) { /* nincs jogosultság */ }
    }

    /**
     * First compares the normalized MAC: an exact match wins, and when the first five parts agree,
     * last parts read as hex that differ by exactly one also match. Otherwise it falls back to a
     * case-insensitive check for the SSID inside the peer's device name.
     */
    private fun matches(d: WifiP2pDevice): Boolean {
        val pair = pairing
        val mac = pair.mac
        val dev = DashQr.normalizeMac(d.deviceAddress)
        if (mac != null && dev != null) {
            if (mac == dev) return true
            val a = dev.split(*charArrayOf()); val b = mac.split(*charArrayOf())
            if (a.take(5) == b.take(5)) {
                val da = a[5].toInt(16); val ma = b[5].toInt(16)
                if (kotlin.math.abs(da - ma) == 1) return true
            }
        }
        // MAC nélkül név alapján: a peer deviceName-e tartalmazza az SSID-t
        if (pair.ssid.isNotEmpty() && d.deviceName != null &&
            d.deviceName.contains(pair.ssid, ignoreCase = true)) return true
        return false
    }

    /** Csoport-állapot lekérdezése: létrejöttekor kiderül, melyik oldal a csoport-tulajdonos. */
    private fun checkGroup() {
        val mgr = p2p ?: return
        val ch = channel ?: return
        mgr.requestConnectionInfo(ch) { info ->
            if (stopped || info == null) return@requestConnectionInfo
            if (info.groupFormed) {
                if (p2pFormed) return@requestConnectionInfo
                p2pFormed = true
                if (info.isGroupOwner) {
                    // A telefon lett a csoport-tulajdonos: eldobjuk a csoportot és újrapróbáljuk
                    listener.onWifiError("")
                    restartP2p(3_000)
                    return@requestConnectionInfo
                }
                // A kijelző a csoport-tulajdonos címén érhető el
                val owner = info.groupOwnerAddress as? Inet4Address
                    ?: InetAddress.getByName("") as Inet4Address
                // The phone's own address on the group may not be assigned yet, so it is polled
                // for rather than read once.
                waitP2pAddress(owner, System.currentTimeMillis())
            } else if (p2pFormed) {
                // A csoport megszűnt: ha élt a kapcsolat, újracsatlakozunk
                p2pFormed = false
                if (p2pUp) {
                    p2pUp = false
                    listener.onLinkLost()
                    status("A Wi-Fi Direct kapcsolat megszakadt – újracsatlakozás…")
                    restartP2p(2_000)
                }
            }
        }
    }

    /**
     * The blocking lookup runs on a worker thread and its result is posted back. The lookup
     * repeats every 500 ms until 10 s after the fixed since time, then it reports an error and
     * rebuilds the group after 2 s. On success it cancels the timeout, records the winner and
     * reports a link with no Network object.
     */
    private fun waitP2pAddress(owner: Inet4Address, since: Long) {
        if (stopped || !p2pFormed) return
        thread(name = "") {
            val found = DashNet.p2pAddress(owner)
            handler.post {
                if (stopped || !p2pFormed) return@post
                if (found != null) {
                    val (phone, prefix) = found
                    handler.removeCallbacks(p2pTimeout)
                    p2pUp = true
                    store.setWinningTransport(pairing.ssid, "")
                    status("Wi-Fi Direct: telefon ${phone.hostAddress}${owner.hostAddress}")
                    listener.onLinkUp(DashLink("", null, phone, owner, prefix))
                    return@post
                }
                if (System.currentTimeMillis() - since < 10_000) {
                    handler.postDelayed({ waitP2pAddress(owner, since) }, 500)
                } else {
                    listener.onWifiError("Wi-Fi Direct: nem kaptunk IP-címet.")
                    restartP2p(2_000)
                }
            }
        }
    }

    /**
     * Does nothing once a link is up. Otherwise it switches to the access point when credentials
     * exist, and if not, rebuilds Wi-Fi Direct after 3 s.
     */
    private fun onP2pTimeout() {
        if (stopped || p2pUp) return
        if (hasCredentialsForAp()) {
            // Van Wi-Fi pont adat: arra váltunk
            status("A Wi-Fi Direct nem jött létre – csatlakozás a kijelző Wi-Fi pontjára")
            teardownP2p()
            requestAp()
        } else {
            status("A Wi-Fi Direct nem jött létre – újrapróbálom…")
            restartP2p(3_000)
        }
    }

    private fun restartP2p(delayMs: Long) {
        // Tearing down first keeps the old receiver and timeout from firing during the delay.
        teardownP2p()
        handler.postDelayed({ startP2p() }, delayMs)
    }

    /**
     * Safe to call when nothing was set up: the flags and the timeout are cleared either way, and
     * each system call is wrapped in runCatching.
     */
    private fun teardownP2p() {
        handler.removeCallbacks(p2pTimeout)
        p2pUp = false
        p2pFormed = false
        pendingPeerMatch = false
        val mgr = p2p
        val ch = channel
        if (mgr != null && ch != null) {
            runCatching { mgr.cancelConnect(ch, null) }
            runCatching { mgr.removeGroup(ch, null) }
            runCatching { mgr.stopPeerDiscovery(ch, null) }
            runCatching { ch.close() }
        }
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        p2p = null
        channel = null
    }

    /**
     * Wraps the optional callbacks: success runs onDone, and failure logs the operation name with
     * the reason code before running onFail.
     */
    private fun action(what: String, onFail: (() -> Unit)? = null, onDone: (() -> Unit)? = null) =
        object : WifiP2pManager.ActionListener {
            override fun onSuccess() { onDone?.invoke() }
            override fun onFailure(reason: Int) {
                DashLog.w(TAG, "Wi-Fi Direct $what: hiba $reason")
                onFail?.invoke()
            }
        }

    // ── Telefonos hotspot mód ────────────────────────────────────────────────
    // A telefon hotspotot nyit, a kijelző arra csatlakozik, és a telefon keresi meg a hálózaton.

    private var hotspotUp: String? = null
    /**
     * hotspotUp holds the tether interface a link was reported for. hotspotSince marks when the
     * current wait for a hotspot began.
     */
    private var hotspotSince = 0L

    private fun startHotspot() {
        kind = HOTSPOT
        hotspotSince = System.currentTimeMillis()
        status("Kapcsold be a telefon hotspotját a kijelzőn látható névvel és jelszóval")
        pollHotspot()
    }

    /**
     * Three cases: with no tether, it reports a lost link if one was up and keeps waiting; with
     * the same interface already linked, it rechecks every 5 s; with a new interface, it searches
     * for the display on a worker thread.
     */
    private fun pollHotspot() {
        if (stopped) return
        val tether = DashNet.tetherInterface()
        if (tether == null) {
            if (hotspotUp != null) {
                hotspotUp = null
                listener.onLinkLost()
                hotspotSince = System.currentTimeMillis()
            }
            // After 45 s without a hotspot, the hint is shown and polling slows from 1.5 s to 3 s.
            val waited = System.currentTimeMillis() - hotspotSince
            if (waited > 45_000) status("Nem találom a bekapcsolt hotspotot – kapcsold be a telefon beállításaiban")
            handler.postDelayed({ pollHotspot() }, if (waited > 45_000) 3_000 else 1_500)
            return
        }
        val (iface, phone, prefix) = tether
        if (hotspotUp == iface) {
            handler.postDelayed({ pollHotspot() }, 5_000)
            return
        }

        status("Hotspot ($iface, ${phone.hostAddress}")
        val scanLink = DashLink(HOTSPOT, null, phone, null, prefix)
        // No poll is scheduled while this thread runs, so scans never overlap. NSD gets 8 s, and
        // the subnet scan on the listed ports is the fallback.
        thread(name = "dash-hotspot-scan") {
            // Először NSD-vel keressük a kijelzőt, ha nem megy, a hálózat pásztázásával
            val dash = runCatching { DashNet.nsd(context, scanLink, 8_000) }.getOrNull()
                ?.address as? Inet4Address
                ?: runCatching { DashNet.scanSubnet(context, scanLink, listOf(10_930, 10_920, 10_921, 10_922)) }
                    .onFailure { e -> if (e is VpnBlockedException) handler.post { listener.onWifiError(e.message ?: "") } }
                    .getOrNull() as? Inet4Address
            handler.post {
                if (stopped) return@post
                if (dash == null) {
                    status("Hotspot: a kijelző még nem csatlakozott – várok…")
                    handler.postDelayed({ pollHotspot() }, 3_000)
                    return@post
                }
                hotspotUp = iface
                status("${dash.hostAddress}")
                // After a link is reported, polling continues every 5 s to notice the hotspot
                // going away or changing interface.
                listener.onLinkUp(scanLink.copy(dashIp = dash))
                handler.postDelayed({ pollHotspot() }, 5_000)
            }
        }
    }

    companion object {
        private const val HOTSPOT = "HOTSPOT"
        private const val TAG = "DashWifi"
    }
}
