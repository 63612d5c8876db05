/*
 * Tests DroneHub's three sources of drones: the ones the SAR operation lists on the server, Remote
 * ID beacons the phone receives, and telemetry from a Potensic proxy. A dispatcher creates the
 * operation and Anna joins it, so drones seen locally are also reported to it. The hub is started
 * and stopped between the cases. stop cancels the scope before it closes the proxy and the server.
 */
package hu.dorretro.ridershare.drone

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.joinSar
import hu.dorretro.ridershare.sarOperation
import hu.dorretro.ridershare.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.drone.PotensicProxy
import stub.drone.RemoteIdDrone
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DroneHubTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    private val proxy = PotensicProxy()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After
    fun stop() {
        scope.cancel()
        proxy.close()
        server.close()
    }

    @Test
    fun remoteIdPotensicAndTheOperationsDronesAreSeen() = runBlocking {
        val (dispatcher, op) = server.sarOperation()
        val anna = RiderRepository(app, scope)
        server.joinSar(anna, "Anna", op)
        dispatcher.sendSarDrone(op, buildJsonObject { put("id", "Mavic"); put("lat", 47.6); put("lng", 19.1) })
        val hub = DroneHub(app, anna)
        // server.value holds the operation's drones as fetched from the server.
        until { hub.server.value.any { it.id == "Mavic" } }

        // With Bluetooth off, only Wi-Fi receives, and the status says so.
        assertEquals(true, hub.start())
        // Without Bluetooth, start still returns true, and the status names Wi-Fi as the only
        // receiver.
        assertEquals("Remote ID vétel: Wi-Fi · Kapcsold be a Bluetooth-t", hub.status.value)
        hub.stop()

        // A Remote ID beacon over Bluetooth: the drone with its operator, also sent to the operation.
        RemoteIdDrone.bluetoothOn(app)
        // Started again after Bluetooth is switched on, so beacons can now be received over it.
        assertEquals(true, hub.start())
        RemoteIdDrone(app, "AA:BB:CC:DD:EE:01", "SN-1581F4", uaType = 2)
            .advertise(47.5123, 19.0456, 120.0, 270, 12.5, operatorLat = 47.51, operatorLng = 19.04)
        // getValue throws if the key is missing, so the beacon must already be in seen when
        // advertise returns.
        val seen = hub.seen.value.getValue("SN-1581F4")
        assertEquals(47.5123, seen.lat, 1e-6)
        assertEquals(19.0456, seen.lng, 1e-6)
        assertEquals(120.0, seen.alt!!, 0.5)
        assertEquals(270.0, seen.heading!!, 0.0)
        assertEquals(12.5, seen.speed!!, 0.0)
        assertEquals(47.51, seen.operatorLat!!, 1e-6)
        // Reporting to the operation is not awaited here, so the test polls the server until the
        // drone appears.
        until { runBlocking { anna.api.sarDrones(op) }.any { it.id == "SN-1581F4" && it.model == "multikopter" } }

        // The Potensic Proxy's telemetry: two fixes 10 s apart, 111 m north.
        proxy.report(47.50, 19.00, 30.0, 12, 80, at = 0)
        // 0.001° of latitude is about 111 m; covered in 10 s, that gives 11.1 m/s. Moving due
        // north gives heading 0, and the altitude comes from the later fix.
        proxy.report(47.501, 19.00, 35.0, 12, 79, at = 10_000)
        hub.startPotensic(proxy.host)
        until { hub.seen.value[DroneHub.POTENSIC_ID] != null }
        val p = hub.seen.value.getValue(DroneHub.POTENSIC_ID)
        assertEquals(47.501, p.lat, 1e-9)
        assertEquals(35.0, p.alt!!, 0.0)
        assertEquals(0.0, p.heading!!, 0.5)
        assertEquals(11.1, p.speed!!, 0.1)
        hub.stopPotensic()
    }
}
