/*
 * Tests RiderRepository as the app uses it: sessions and settings that survive building a new
 * repository on the same application storage, group data and offline copies once the server is
 * gone, tour edit proposals, recorded rides and SAR tasks. Each repository gets its own scope on
 * the main dispatcher, kept so that stop can cancel it, and construction waits until ready is
 * true. The repository posts work to the main looper, so the local until keeps idling that looper
 * while it polls a condition. Other users are played by plain ApiClient instances or by posts to
 * the stub server's console routes.
 */
package hu.dorretro.ridershare.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RiderRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    /**
     * Every scope that repository() makes; stop cancels them all before it closes the server.
     */
    private val scopes = mutableListOf<CoroutineScope>()
    /**
     * The token for Anna's direct ApiClient. The lambda reads it on each call, so setting it after
     * verify signs that client in.
     */
    private var annaToken: String? = null

    @After
    fun stop() {
        scopes.forEach { it.cancel() }
        server.close()
    }

    /** A repository as RiderShareApp builds it, once it has read the stored session. */
    private fun repository(): RiderRepository {
        // Main.immediate runs at once when already on the main thread and otherwise posts to the
        // main looper, which until drives.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scopes += it }
        return RiderRepository(app, scope).also { repo -> until { repo.ready.value } }
    }

    /** Lets the main looper run what the repository posted to it until [done]. */
    private fun until(done: () -> Boolean) {
        // A five-second deadline, after which check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // A short pause lets work on other threads, such as network calls, finish before the
            // next poll.
            Thread.sleep(5)
        }
    }

    private suspend fun RiderRepository.signUp(email: String, name: String) {
        assertTrue(register(server.url, name, email, "titok123", nickname = name).needsVerification)
        // The verification code is read straight from the stub's account record.
        verify(server.url, email, server.accounts.values.first { it.email == email }.code!!)
    }

    @Test
    fun signUpIsStoredForTheNextStartAndAWrongPasswordFails() = runBlocking {
        val repo = repository()
        repo.signUp("anna@example.org", "Anna")
        assertEquals("Anna", repo.user.value?.name)
        // A second repository on the same app reads the session the first one stored.
        val again = repository()
        assertEquals("Anna", again.user.value?.name)
        assertEquals(server.url, again.serverUrl.value)
        assertEquals(repo.authToken(), again.authToken())
        again.logout()
        // A wrong password gives 401. The fresh repository after it shows that logout followed by
        // a failed login leaves no stored user.
        val wrong = runCatching { again.login(server.url, "anna@example.org", "rossz") }.exceptionOrNull()
        assertEquals(401, (wrong as ApiException).status)
        assertEquals(null, repository().user.value)
    }

    @Test
    fun settingsPersist() = runBlocking {
        val repo = repository()
        repo.setNight(true)
        repo.setBaseMap(BaseMap.TOPO)
        repo.setDisplay(DisplaySettings(enabled = true, bottomPercent = 25))
        val again = repository()
        // Settings may arrive after ready, so the test waits for them.
        until { again.night.value && again.topo.value && again.display.value.enabled }
        // Choosing the topo base map leaves satellite off.
        assertFalse(again.satellite.value)
        assertEquals(25, again.display.value.bottomPercent)
    }

    @Test
    fun groupDataMessagesAndOfflineCopies() = runBlocking {
        // Anna rides with another phone: her calls go straight to the server.
        val anna = ApiClient({ server.url }, { annaToken })
        anna.register("Anna", "anna@example.org", "titok123")
        // first() is enough because Anna is the only account so far.
        annaToken = anna.verify("anna@example.org", server.accounts.values.first().code!!).token
        val group = anna.createGroup("Hétvége")
        anna.createPoi(group.id, "Forrás", 47.9, 19.9, category = "food")
        val bela = repository()
        bela.signUp("bela@example.org", "Béla")
        bela.joinGroup(group.inviteCode!!)
        until { bela.selectedGroup.value?.id == group.id }
        assertEquals(setOf("Anna", "Béla"), bela.members.value.map { it.name }.toSet())
        assertEquals(listOf("Forrás"), bela.pois.value.map { it.name })

        // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
        // waiting on incoming before the message is sent and refreshed.
        val heard = async(start = CoroutineStart.UNDISPATCHED) { bela.incoming.first() }
        anna.sendGroupMessage(group.id, "Indulunk!")
        bela.refreshMessages()
        assertEquals("Indulunk!", heard.await().text)

        // From here the server is gone. Refreshing switches to offline mode and keeps the last POI
        // list, and a new repository restores POIs and members from the offline copy.
        server.close()
        bela.refreshGroupData()
        assertTrue(bela.offlineMode.value)
        assertEquals(listOf("Forrás"), bela.pois.value.map { it.name })
        val restarted = repository()
        assertEquals(listOf("Forrás"), restarted.pois.value.map { it.name })
        assertNotNull(restarted.members.value.firstOrNull { it.name == "Anna" })
    }

    /** What a dispatcher does in the server's console. */
    private fun console(path: String, body: String) {
        // Posts raw JSON to the stub's console routes with a plain HttpURLConnection, with no
        // token.
        val c = java.net.URL(server.url + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        // Any non-2xx answer fails the test, with the server's error body as the message, or an
        // empty one if there is none.
        check(c.responseCode in 200..299) { c.errorStream?.readBytes()?.decodeToString().orEmpty() }
    }

    @Test
    fun aMembersEditWaitsForTheOwnersDecision() = runBlocking {
        val anna = repository()
        anna.signUp("anna@example.org", "Anna")
        val group = anna.createGroup("Hétvége")
        val tour = anna.saveTour(null, false, kotlinx.serialization.json.buildJsonObject {
            put("name", kotlinx.serialization.json.JsonPrimitive("Kör"))
            put("waypoints", ApiClient.json.encodeToJsonElement(kotlinx.serialization.builtins.ListSerializer(Waypoint.serializer()),
                listOf(Waypoint(47.5, 19.0), Waypoint(47.6, 19.1))))
        }).tour!!
        var belaToken: String? = null
        val bela = ApiClient({ server.url }, { belaToken })
        bela.register("Béla", "bela@example.org", "titok123")
        belaToken = bela.verify("bela@example.org", server.accounts.values.first { it.email == "bela@example.org" }.code!!).token
        bela.joinGroup(group.inviteCode!!)
        val edit = kotlinx.serialization.json.buildJsonObject { put("name", kotlinx.serialization.json.JsonPrimitive("Nagy kör")) }
        // A member's edit is not applied: no tour comes back, and the proposal goes to the owner.
        val outcome = bela.updateTour(tour.id, edit)
        assertEquals(null, outcome.tour)
        assertEquals("Anna", outcome.proposedTo)

        anna.refreshMessages()
        // The newest message carrying an edit request is the card for this proposal.
        val card = anna.messages.value.last { it.editRequest != null }
        assertEquals(listOf("name"), anna.editRequestDetail(card.editRequest!!.id).changes)
        anna.decideTourEdit(card, accept = true)
        assertEquals("Nagy kör", anna.tours.value.single { it.id == tour.id }.name)
        assertEquals("accepted", anna.messages.value.single { it.id == card.id }.editRequest!!.status)
        // A request that was already decided cannot be decided again; the server answers 409.
        val again = runCatching { anna.decideTourEdit(card, accept = false) }.exceptionOrNull()
        assertEquals(409, (again as ApiException).status)

    }

    @Test
    fun aRecordedRideUploads() = runBlocking {
        val anna = repository()
        anna.signUp("anna@example.org", "Anna")
        // Three fixes one minute apart, each 0.001° of latitude, about 111 m, further north.
        val t0 = 1_765_000_000_000L
        listOf(0.0, 0.001, 0.002).forEachIndexed { i, d -> anna.recorder.add(Fix(47.5 + d, 19.0, 10.0, 0.0, 5.0, t0 + i * 60_000L)) }
        // finish uploads the ride, after which the server lists exactly one.
        anna.recorder.finish()
        val ride = anna.api.rides().single()
        assertEquals(3, anna.ride(ride.id).points.size)
        assertTrue(anna.rideGpx(ride.id).contains("<trkpt"))
    }

    @Test
    fun aSarInviteTaskIsAcceptedAndDone() = runBlocking {
        val anna = repository()
        anna.signUp("anna@example.org", "Anna")
        val me = anna.user.value!!.id
        // The dispatcher registers without a token and is never verified; only its account id is
        // needed.
        val dispatcher = ApiClient({ server.url }, { null }).register("Irányító", "sar@example.org", "titok123")
        val dispatcherId = server.accounts.values.first { it.email == dispatcher.email }.id
        console("/stub/sar/operations", """{"name":"Eltűnt túrázó","dispatcherId":$dispatcherId}""")
        // The operation just created is the only group of kind "sar".
        val op = server.groups.values.single { it.kind == "sar" }.id
        console("/stub/sar/operations/$op/invite", """{"userId":$me}""")
        anna.refreshSarMe()
        // The invite stays invited until it is answered. Accepting makes it active, and the
        // operation then counts as a SAR group.
        assertEquals("invited", anna.sarMe.value!!.operations.single().status)
        anna.respondSarInvite(op, accept = true, phone = "+36301234567")
        assertEquals("active", anna.sarMe.value!!.operations.single().status)
        assertTrue(anna.isSarGroup(op))

        console("/stub/sar/operations/$op/tasks", """{"assigneeId":$me,"kind":"point","title":"Patakvölgy","points":[{"lat":47.9,"lng":19.9}]}""")
        anna.refreshMySarTasks()
        val task = anna.mySarTasks.value.single()
        assertTrue(task.isOpen)
        anna.updateSarTask(task, "done", "Megvan")
        // The server holds the new status, and the local copy no longer counts as open.
        assertEquals("done", anna.api.mySarTasks().single().status)
        assertFalse(anna.mySarTasks.value.single().isOpen)
    }
}
