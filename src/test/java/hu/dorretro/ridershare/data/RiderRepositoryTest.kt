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
    private val scopes = mutableListOf<CoroutineScope>()
    private var annaToken: String? = null

    @After
    fun stop() {
        scopes.forEach { it.cancel() }
        server.close()
    }

    /** A repository as RiderShareApp builds it, once it has read the stored session. */
    private fun repository(): RiderRepository {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scopes += it }
        return RiderRepository(app, scope).also { repo -> until { repo.ready.value } }
    }

    /** Lets the main looper run what the repository posted to it until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private suspend fun RiderRepository.signUp(email: String, name: String) {
        assertTrue(register(server.url, name, email, "titok123", nickname = name).needsVerification)
        verify(server.url, email, server.accounts.values.first { it.email == email }.code!!)
    }

    @Test
    fun signUpIsStoredForTheNextStartAndAWrongPasswordFails() = runBlocking {
        val repo = repository()
        repo.signUp("anna@example.org", "Anna")
        assertEquals("Anna", repo.user.value?.name)
        val again = repository()
        assertEquals("Anna", again.user.value?.name)
        assertEquals(server.url, again.serverUrl.value)
        assertEquals(repo.authToken(), again.authToken())
        again.logout()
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
        until { again.night.value && again.topo.value && again.display.value.enabled }
        assertFalse(again.satellite.value)
        assertEquals(25, again.display.value.bottomPercent)
    }

    @Test
    fun groupDataMessagesAndOfflineCopies() = runBlocking {
        // Anna rides with another phone: her calls go straight to the server.
        val anna = ApiClient({ server.url }, { annaToken })
        anna.register("Anna", "anna@example.org", "titok123")
        annaToken = anna.verify("anna@example.org", server.accounts.values.first().code!!).token
        val group = anna.createGroup("Hétvége")
        anna.createPoi(group.id, "Forrás", 47.9, 19.9, category = "food")
        val bela = repository()
        bela.signUp("bela@example.org", "Béla")
        bela.joinGroup(group.inviteCode!!)
        until { bela.selectedGroup.value?.id == group.id }
        assertEquals(setOf("Anna", "Béla"), bela.members.value.map { it.name }.toSet())
        assertEquals(listOf("Forrás"), bela.pois.value.map { it.name })

        val heard = async(start = CoroutineStart.UNDISPATCHED) { bela.incoming.first() }
        anna.sendGroupMessage(group.id, "Indulunk!")
        bela.refreshMessages()
        assertEquals("Indulunk!", heard.await().text)

        server.close()
        bela.refreshGroupData()
        assertTrue(bela.offlineMode.value)
        assertEquals(listOf("Forrás"), bela.pois.value.map { it.name })
        val restarted = repository()
        assertEquals(listOf("Forrás"), restarted.pois.value.map { it.name })
        assertNotNull(restarted.members.value.firstOrNull { it.name == "Anna" })
    }
}
