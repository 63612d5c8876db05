/*
 * Tests the phone side of the dash: encoded video reaching two dash protocols, touch and screen
 * content on a dash, Wi-Fi link setup, VPN detection and QR parsing. Two Robolectric shadows fill
 * gaps. SurfaceCodec gives MediaCodec an input surface and records each codec, so the test can
 * queue already encoded units into it. PeerSearch makes Wi-Fi Direct discovery find nobody. The
 * YunmoDash and PxcDash stubs play the dash on loopback and expose what they received, while
 * DashService, built for each test and destroyed after it, is the side under test.
 */
package hu.dorretro.ridershare.dash

import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.media.MediaCodec
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import hu.dorretro.ridershare.applySnapshotWrites
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.until
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiP2pManager
import stub.dash.DASH
import stub.dash.PHONE
import stub.dash.PxcDash
import stub.dash.YunmoDash

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DashTest.SurfaceCodec::class, DashTest.PeerSearch::class])
class DashTest {
    /**
     * Robolectric's MediaCodec lacks the encoder's input Surface: this gives one. What would be drawn
     * into it, the test queues as buffers, which the shadow's codec hands out unchanged.
     */
    @Implements(MediaCodec::class)
    class SurfaceCodec : ShadowMediaCodec() {
        /**
         * The codec this shadow belongs to, recorded when its input surface is asked for.
         */
        @RealObject private lateinit var real: MediaCodec

        /**
         * Every call both returns a new surface and appends the codec, so made.last() is the codec
         * whose input surface was taken most recently.
         */
        @Implementation
        protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { made += real }

        /**
         * It lives in the companion, so it spans all tests in the class. A copy-on-write list lets
         * the test thread read it while other threads append.
         */
        companion object { val made = CopyOnWriteArrayList<MediaCodec>() }
    }

    /** Robolectric's Wi-Fi Direct lacks the peer search: here it runs and finds no one (the dash is on loopback). */
    @Implements(WifiP2pManager::class)
    class PeerSearch : ShadowWifiP2pManager() {
        /**
         * Left empty, so discovery starts but no peers are ever reported and the listener is never
         * called.
         */
        @Implementation
        protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {}
    }

    init { applySnapshotWrites() }

    /**
     * Launches DashActivity so that the status it shows, such as STREAMING, can be checked by its
     * text.
     */
    @get:Rule val compose = createAndroidComposeRule<DashActivity>()
    private val service = Robolectric.buildService(DashService::class.java).create().get()
    /**
     * Loopback addresses for phone and dash come from the stubs, with no network attached; the VPN
     * test makes a copy that has one.
     */
    private val link = DashLink("TEST", null, PHONE as Inet4Address, DASH as Inet4Address, 8)
    /**
     * Three short units, each queued with the flag its name says; the tests only compare what
     * arrives byte for byte.
     */
    private val config = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 0, 1, 0x68, 0x10)
    private val idr = byteArrayOf(0, 0, 0, 1, 0x65, 0x11, 0x22)
    private val slice = byteArrayOf(0, 0, 0, 1, 0x41, 0x33)

    @After
    fun stop() = service.onDestroy()

    /**
     * Queues one unit into the newest recorded codec. The shadow hands queued bytes out unchanged
     * as encoder output, so the link under test sends exactly au.
     */
    private fun encoded(au: ByteArray, flags: Int) = SurfaceCodec.made.last().run {
        // MediaCodec timeouts are in microseconds, so this waits up to one second for a free input
        // buffer.
        val i = dequeueInputBuffer(1_000_000)
        getInputBuffer(i)!!.put(au)
        queueInputBuffer(i, 0, au.size, 0, flags)
    }

    @Test
    fun yunmoCanvasFramesWithAcksPauseAndResume() = YunmoDash(801, 480).use { dash ->
        val yunmo = YunmoLink(service, link, DASH as Inet4Address, service) {}
        assertTrue(yunmo.connect())
        assertTrue(yunmo.run())
        assertTrue(dash.sizeAsked)
        // The dash reports 801 by 480 and the link settles on 800 by 480; both asserted sizes are
        // multiples of 16.
        assertEquals(800 to 480, yunmo.width to yunmo.height)

        // The config goes out alone first, then the keyframe with the config in front, each acked.
        encoded(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        encoded(idr, MediaCodec.BUFFER_FLAG_KEY_FRAME)
        assertArrayEquals(config, dash.frames.poll(5, TimeUnit.SECONDS))
        // The keyframe leaves as one frame with the config bytes in front of its own, hence config
        // + idr.
        assertArrayEquals(config + idr, dash.frames.poll(5, TimeUnit.SECONDS))
        repeat(3) { encoded(slice, 0) }
        repeat(3) { assertArrayEquals(slice, dash.frames.poll(5, TimeUnit.SECONDS)) }

        dash.pause()
        until { yunmo.paused }
        encoded(slice, 0)
        // While paused, the queued slice is held back: nothing arrives within half a second.
        assertNull(dash.frames.poll(500, TimeUnit.MILLISECONDS))
        dash.resume()
        until { !yunmo.paused }
        encoded(slice, 0)
        // After resume the next slice goes through again.
        assertArrayEquals(slice, dash.frames.poll(5, TimeUnit.SECONDS))

        yunmo.stop()
    }

    @Test
    fun pxcInviteHandshakeFramesAndATouchOnTheDashMap() {
        val info = JSONObject().put("HUID", "6KWV0001").put("version_name", "CFDL26.1").put("package_name", "com.cfmoto.easyconnect")
        // The pairing is stored before the service starts, so onStartCommand finds it.
        DashStore(service).pairing = DashPairing("CFMOTO-TEST", "12345678")
        service.onStartCommand(null, 0, 1)
        PxcDash(service, info, 854, 480).use { dash ->
            service.onLinkUp(link)
            until { dash.invite != null }
            assertEquals("invite", dash.invite!!.getString("type"))

            // Control: the handshake, then the phone says who it is.
            dash.await(dash.control, 0x10001)
            // The phone's identity arrives as JSON text; the test only checks that it is a
            // non-empty object.
            val phone = JSONObject(dash.await(dash.control, 0x10011).text)
            assertTrue(phone.length() > 0)
            // Media: the canvas rounded to 16, then the stream starts and a frame is served.
            val answer = dash.await(dash.media, 0x11).payload
            // The width is read as a little-endian 16-bit value at offsets 4 and 5. Rounding 854
            // down to a multiple of 16 gives 53 × 16 = 848, sent as bytes 0x50 then 0x03.
            assertEquals(848, (answer[4].toInt() and 0xFF) or (answer[5].toInt() and 0xFF shl 8))
            // The service status carries the same width the dash was told.
            until { DashService.status.value.width == 848 }
            dash.startStream()
            dash.await(dash.media, 0x71)
            encoded(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            encoded(idr, MediaCodec.BUFFER_FLAG_KEY_FRAME)
            // A frame is served only when the dash asks for one; the config and keyframe queued
            // just before come back together as one payload.
            dash.askFrame()
            assertArrayEquals(config + idr, dash.await(dash.media, Pxc.VIDEO_FRAME).payload)
            until { DashService.status.value.streaming }
            compose.onNodeWithText("STREAMING", substring = true).assertExists()

            // A tap on the dash reaches the map shown on it, which asks whether to go there.
            dash.touch(2, 400, 240)
            dash.touch(1, 400, 240)
            // The sleep gives the touch packets time to reach the phone before the main looper is
            // advanced.
            Thread.sleep(300)
            // DashTouch holds an UP back for a moment in case the finger comes down again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val shown = ShadowDialog.getLatestDialog()
            val screen = shown.window!!.decorView
            // The map shown on the dash sits in the latest dialog. Searching its visible texts
            // does not depend on which view holds the prompt.
            until { texts(screen).any { it.contains("Navigáljunk ide?") } }

            // The night button's label follows night mode.
            val repo = service.repository
            // views also returns hidden text views; single() requires exactly one with this label.
            val night = views(screen).single { it.text == "🌙" }
            night.performClick()
            // Both the repository flag and the button's label must change.
            until { repo.night.value && night.text == "☀" }
            // A rider's message gets reactions on this touch dash; one heard over the radio (no sender) gets none.
            repo.addMeshMessage(Message(1, fromUserId = 7, fromName = "Béla", fromColor = "#000000", text = "Hol vagytok?", createdAt = ""))
            // A message from a known user, id 7, is shown with reaction buttons, seen here through
            // the 👍 text.
            until { texts(screen).let { "💬 Béla: Hol vagytok?" in it && "👍" in it } }
            repo.addMeshMessage(Message(2, fromUserId = 0, fromName = "Rádió", fromColor = "#000000", text = "Itt", createdAt = ""))
            // With fromUserId 0 there is no sender, and then no 👍 may be visible anywhere on the
            // screen.
            until { texts(screen).let { "💬 Rádió: Itt" in it && "👍" !in it } }
        }
    }

    /**
     * Collects every TextView below v, depth first, shown or not; buttons count too, since Button
     * extends TextView.
     */
    private fun views(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    /**
     * Keeps only the views that isShown reports as visible along with all their parents.
     */
    private fun texts(v: View): List<String> = views(v).filter { it.isShown }.map { it.text.toString() }

    @Test
    fun theDashsWifiPointLinkComesUpAgainAfterARestart() {
        val cm = service.getSystemService(ConnectivityManager::class.java)
        val ups = mutableListOf<DashLink>()
        val wifi = DashWifi(service, DashPairing("CFMOTO-TEST", "12345678", action = 9), DashStore(service), TransportChoice.AP,
            object : DashWifi.Listener {
                override fun onLinkUp(link: DashLink) { ups += link }
                override fun onLinkLost() {}
                override fun onWifiStatus(text: String) {}
                override fun onWifiError(text: String) {}
            })
        val lp = LinkProperties().apply { addLinkAddress(LinkAddress("192.168.4.2/24")) }
        // Two runs check that, after stop, a second start registers a new network request and
        // brings the link up again.
        for (run in 1..2) {
            // The callbacks already present are noted, so the one this start registers can be
            // picked out by set difference.
            val before = shadowOf(cm).networkCallbacks.toSet()
            wifi.start()
            // Wi-Fi Direct finds no one, so after its wait the phone asks for the dash's Wi-Fi point, which comes up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
            (shadowOf(cm).networkCallbacks - before).single().onLinkPropertiesChanged(ShadowNetwork.newInstance(run), lp)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(run, ups.size)
            assertEquals("192.168.4.1", ups.last().dashIp!!.hostAddress)
            wifi.stop()
        }
    }

    @Test
    fun aVpnThatBlocksTheDashIsReportedByPortProbesAndTheSubnetScan() {
        val cm = service.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetwork.newInstance(41)
        // A connected network with VPN transport and the internet capability is registered, so the
        // code under test sees that a VPN is up.
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The dash's network refuses sockets, as Android does while such a VPN is up.
        val dashNet = ShadowNetwork.newInstance(42)
        Shadow.extract<ShadowNetwork>(dashNet).setSocketFactory(object : SocketFactory() {
            override fun createSocket(): Socket = throw SocketException("socket failed: EPERM (Operation not permitted)")
            override fun createSocket(host: String, port: Int) = createSocket()
            override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = createSocket()
            override fun createSocket(host: InetAddress, port: Int) = createSocket()
            override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = createSocket()
        })
        // Only the network changes; the addresses stay as in link.
        val blocked = link.copy(network = dashNet)
        // Both the direct port probe and the subnet scan must turn the socket refusal into
        // VpnBlockedException, not a plain failure. maxHosts keeps the scan to two hosts.
        assertThrows(VpnBlockedException::class.java) { DashNet.openPorts(service, blocked, DASH, listOf(10930, 10931), 200) }
        assertThrows(VpnBlockedException::class.java) { DashNet.scanSubnet(service, blocked, listOf(10930), maxHosts = 2) }
    }

    @Test
    fun aQrsMacIsKeptInTheSpellingItIsMatchedIn() {
        val qr = JSONObject().put("ssid", "CFMOTO-TEST").put("pwd", "12345678").put("mac", "a4-c1-38-0b-2f-1e").toString()
        // The QR's lowercase, dash-separated MAC must come out of fromJson in the same spelling
        // that normalizeMac gives for the uppercase, colon-separated form.
        assertEquals(DashQr.normalizeMac("A4:C1:38:0B:2F:1E"), DashPairing.fromJson(qr)!!.mac)
    }
}
