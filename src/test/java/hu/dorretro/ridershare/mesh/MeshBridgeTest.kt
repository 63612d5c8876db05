package hu.dorretro.ridershare.mesh

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.data.ApiClient
import hu.dorretro.ridershare.data.Fix
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Waypoint
import java.io.File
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.mesh.Air
import stub.mesh.StandInRadio
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeshBridgeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    private val elsewhere = StubServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After
    fun stop() {
        scope.cancel()
        server.close()
        elsewhere.close()
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A second phone: its own files, so its own settings and session. */
    private fun phone(name: String): Context = object : ContextWrapper(app) {
        override fun getApplicationContext() = this
        override fun getFilesDir() = File(app.filesDir, name).apply { mkdirs() }
    }

    private suspend fun RiderRepository.signUp(at: StubServer, email: String, name: String) {
        register(at.url, name, email, "titok123", nickname = name)
        verify(at.url, email, at.accounts.values.first { it.email == email }.code!!)
    }

    private fun console(path: String, body: String) {
        val c = java.net.URL(server.url + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode in 200..299)
    }

    @Test
    fun aGatewayAndAnOfflineRiderTalkOverTheRadios() = runBlocking {
        // Anna is online in a SAR operation; Béla's phone has lost its server.
        val anna = RiderRepository(app, scope).also { r -> until { r.ready.value } }
        anna.signUp(server, "anna@example.org", "Anna")
        val d = ApiClient({ server.url }, { null })
        d.register("Irányító", "sar@example.org", "titok123")
        val dispatcherToken = d.verify("sar@example.org", server.accounts.values.first { it.email == "sar@example.org" }.code!!).token
        val dispatcher = ApiClient({ server.url }, { dispatcherToken })
        val dispatcherId = server.accounts.values.first { it.email == "sar@example.org" }.id
        console("/stub/sar/operations", """{"name":"Eltűnt túrázó","dispatcherId":$dispatcherId}""")
        val op = server.groups.values.single { it.kind == "sar" }.id
        console("/stub/sar/operations/$op/invite", """{"userId":${anna.user.value!!.id}}""")
        anna.respondSarInvite(op, accept = true)
        console("/stub/sar/operations/$op/invite", """{"userId":$dispatcherId}""")
        dispatcher.sarRespond(op, true, null)
        anna.selectGroup(op)
        anna.refreshMessages()
        val bela = RiderRepository(phone("bela"), scope).also { r -> until { r.ready.value } }
        bela.signUp(elsewhere, "bela@example.org", "Béla")
        elsewhere.close()
        bela.refreshMessages()
        until { bela.offlineMode.value }

        // Both radios start on another channel; each bridge sets its radio to the SAR channel.
        val air = Air()
        val radioA = StandInRadio(app, air, "AA:00:00:00:00:01", 0xA1, "Meshtastic a1")
        val radioB = StandInRadio(app, air, "BB:00:00:00:00:02", 0xB2, "Meshtastic b2")
        val gateway = MeshBridge(app, anna)
        val rider = MeshBridge(phone("bela"), bela)
        gateway.setAutoConfigure(true)
        gateway.radio1.connect(radioA.address, "A")
        rider.radio1.connect(radioB.address, "B")
        until { radioA.reboots > 0 && radioB.reboots > 0 && gateway.matchesChannel() && rider.matchesChannel() }
        assertEquals(listOf(64, 32, 33, 34, 65), radioA.admin.take(5))
        assertEquals(MeshSar.CHANNEL, radioB.channel)
        assertEquals("Anna", radioA.longName)

        // The dispatcher's message reaches the offline rider over the air.
        dispatcher.sendGroupMessage(op, "Gyertek a patakhoz")
        anna.refreshMessages()
        until { bela.messages.value.any { it.text == "Gyertek a patakhoz" } }

        // The rider's position goes up through the gateway.
        bela.myFix.value = Fix(47.51, 19.04, null, null, 5.0)
        until { runBlocking { anna.api.meshConfig(op, true) }.nodes.any { it.node == 0xB2L && it.lat == 47.51 } }

        // A route asked over the radio comes back in parts; a lost part is asked for again.
        var lost = 0
        air.drop = { port, payload -> port == MeshProto.PORT_PRIVATE && lost == 0 && String(payload).contains("\"i\":1,").also { if (it) lost++ } }
        val points = (0..40).map { Waypoint(47.5 + it * 0.01, 19.0 + (it % 2) * 0.013) }
        val route = async(Dispatchers.Default) { bela.meshOut!!.route(points, "ride", "fast") { _, _ -> } }
        until { route.isCompleted }
        assertEquals(1, lost)
        assertNotNull(route.await())
        assertEquals(points.last().lat, route.await()!!.geometry.last()[0], 1e-4)
    }
}
