/*
 * Runs two phones' MeshBridge instances over one shared Air of StandInRadio objects. Anna's
 * repository is online in a SAR operation and acts as the gateway; Béla's has lost its server and
 * is in offline mode. With auto-configure on, both bridges move their radios to the SAR channel.
 * Traffic is then checked in both directions: a dispatcher message goes down to the rider, while
 * his fix, a route request and his message and SOS go up through the gateway. Anna's own message
 * goes on the air without a second copy on the server. Both repositories run in one scope,
 * cancelled in stop along with both servers.
 */
package hu.dorretro.ridershare.mesh

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.console
import hu.dorretro.ridershare.joinSar
import hu.dorretro.ridershare.phone
import hu.dorretro.ridershare.sarOperation
import hu.dorretro.ridershare.ownGroup
import hu.dorretro.ridershare.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.mesh.Air
import stub.mesh.StandInRadio
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeshBridgeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    /**
     * Used only to give Béla a group, then closed so his repository loses its server.
     */
    private val elsewhere = StubServer().start()
    /**
     * SupervisorJob keeps one failing child from cancelling the other repository's work; stop
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After
    fun stop() {
        scope.cancel()
        server.close()
        elsewhere.close()
    }

    @Test
    fun aGatewayAndAnOfflineRiderTalkOverTheRadios() = runBlocking {
        // Anna is online in a SAR operation; Béla's phone has lost its server.
        val (dispatcher, op) = server.sarOperation()
        val anna = RiderRepository(app, scope)
        server.joinSar(anna, "Anna", op)
        // Invites the server account found by its fixed e-mail into the operation; sarRespond then
        // answers for the dispatcher.
        server.console("/stub/sar/operations/$op/invite", """{"userId":${server.accounts.values.first { it.email == "sar@example.org" }.id}}""")
        dispatcher.sarRespond(op, true, null)
        anna.refreshMessages()
        // The same phone(app, "bela") context is passed to his MeshBridge below, so his repository
        // and his bridge belong to one phone separate from Anna's.
        val bela = RiderRepository(phone(app, "bela"), scope)
        bela.ownGroup(elsewhere, "Béla")
        elsewhere.close()
        bela.refreshMessages()
        // Waits until Béla's repository has noticed the closed server before any radio is
        // connected.
        until { bela.offlineMode.value }

        // Both radios start on another channel; each bridge sets its radio to the SAR channel.
        val air = Air()
        // Each radio gets a device address, a node number and a name; radioB's 0xB2 is the node
        // the server later lists with Béla's position.
        val radioA = StandInRadio(app, air, "AA:00:00:00:00:01", 0xA1, "Meshtastic a1")
        val radioB = StandInRadio(app, air, "BB:00:00:00:00:02", 0xB2, "Meshtastic b2")
        val gateway = MeshBridge(app, anna)
        val rider = MeshBridge(phone(app, "bela"), bela)
        gateway.setAutoConfigure(true)
        gateway.radio1.connect(radioA.address, "A")
        rider.radio1.connect(radioB.address, "B")
        // The long timeout covers configuration, which ends with a reboot of each radio. The admin
        // check below compares the first five entries as an exact list, so their order is asserted
        // too.
        until(30_000) { radioA.reboots > 0 && radioB.reboots > 0 && gateway.matchesChannel() && rider.matchesChannel() }
        assertEquals(listOf(64, 32, 33, 34, 65), radioA.admin.take(5))
        assertEquals(MeshSar.CHANNEL, radioB.channel)
        // The gateway radio takes the name of the gateway's user.
        assertEquals("Anna", radioA.longName)

        // The dispatcher's message reaches the offline rider over the air.
        dispatcher.sendGroupMessage(op, "Gyertek a patakhoz")
        anna.refreshMessages()
        until { bela.messages.value.any { it.text == "Gyertek a patakhoz" } }

        // The rider's position goes up through the gateway.
        bela.myFix.value = Fix(47.51, 19.04, null, null, 5.0)
        // meshConfig(op, true) lists nodes heard through the gateway; the rider's fix must appear
        // under radioB's node number 0xB2.
        until { runBlocking { anna.api.meshConfig(op, true) }.nodes.any { it.node == 0xB2L && it.lat == 47.51 } }

        // A route asked over the radio comes back in parts; a lost part is asked for again.
        var lost = 0
        // Drops exactly one private-port packet, the first whose JSON holds "i":1, and counts it
        // in lost. Later copies pass, so the route completes only if the lost part is asked for
        // again.
        air.drop = { port, payload -> port == MeshProto.PORT_PRIVATE && lost == 0 && String(payload).contains("\"i\":1,").also { if (it) lost++ } }
        // 41 points: latitude rises by 0.01 from 47.5 to 47.9, and longitude alternates between
        // 19.0 and 19.013.
        val points = (0..40).map { Waypoint(47.5 + it * 0.01, 19.0 + (it % 2) * 0.013) }
        // Runs on Default so this thread can keep polling while the request waits on radio
        // traffic; the progress callback is ignored.
        val route = async(Dispatchers.Default) { bela.meshOut!!.route(points, "ride", "fast") { _, _ -> } }
        until(30_000) { route.isCompleted }
        assertEquals(1, lost)
        assertNotNull(route.await())
        // Geometry points are indexed with latitude first; the last one must match the last
        // waypoint within 1e-4.
        assertEquals(points.last().lat, route.await()!!.geometry.last()[0], 1e-4)

        // The offline rider's message and SOS go up through the gateway, each once.
        bela.sendMessage("Elakadtam a gázlónál", null)
        bela.sarSos(op, "Bokám")
        // Each text must be in the dispatcher's inbox exactly once, so a copy delivered twice
        // fails the test.
        until { runBlocking { dispatcher.inbox(0) }.let { ms -> ms.count { "Elakadtam a gázlónál" in it.text } == 1 && ms.count { "Bokám" in it.text } == 1 } }
        // The online rider's message goes on the air too, and is on the server once.
        anna.sendMessage("Megyünk érted", null)
        until { bela.messages.value.any { it.text == "Megyünk érted" } }
        // Anna's message reaches Béla over the air while the server still keeps a single copy.
        assertEquals(1, dispatcher.inbox(0).count { it.text == "Megyünk érted" })
    }
}
