package hu.dorretro.ridershare.voice

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.data.ApiClient
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.VoiceClip
import java.io.File
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WalkieTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val watch = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() {
        scope.cancel()
        watch.cancel()
        server.close()
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun phone(name: String): Context = object : ContextWrapper(app) {
        override fun getApplicationContext() = this
        override fun getFilesDir() = File(app.filesDir, name).apply { mkdirs() }
    }

    private fun console(path: String, body: String) {
        val c = java.net.URL(server.url + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode in 200..299)
    }

    /** A rider of the operation with a connected walkie-talkie, and what its speaker label showed. */
    private suspend fun rider(context: Context, name: String, op: Long): Triple<RiderRepository, Walkie, MutableList<String>> {
        val repo = RiderRepository(context, scope).also { r -> until { r.ready.value } }
        val email = "${name.lowercase()}@example.org"
        repo.register(server.url, name, email, "titok123", nickname = name)
        repo.verify(server.url, email, server.accounts.values.first { it.email == email }.code!!)
        console("/stub/sar/operations/$op/invite", """{"userId":${repo.user.value!!.id}}""")
        repo.respondSarInvite(op, accept = true)
        repo.selectGroup(op)
        val walkie = Walkie(context, repo)
        walkie.connect()
        val heard = mutableListOf<String>()
        watch.launch { walkie.state.collect { s -> s.incoming?.let { synchronized(heard) { if (heard.lastOrNull() != it) heard += it } } } }
        until { walkie.state.value.connected }
        return Triple(repo, walkie, heard)
    }

    @Test
    fun aTalkReachesItsTargetsAndIsSavedAsAClip() = runBlocking {
        // One second of a 440 Hz tone from the microphone, then silence ends the take.
        var left = 8000
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val n = minOf(size, left)
                    for (i in 0 until n) a[offset + i] = (8000 * sin((8000 - left + i) * 2 * Math.PI * 440 / 8000)).toInt().toShort()
                    left -= n
                    return n
                }
            }
        }
        ApiClient({ server.url }, { null }).register("Irányító", "sar@example.org", "titok123")
        val dispatcherId = server.accounts.values.first { it.email == "sar@example.org" }.id
        console("/stub/sar/operations", """{"name":"Eltűnt túrázó","dispatcherId":$dispatcherId}""")
        val op = server.groups.values.single { it.kind == "sar" }.id
        val (_, anna, _) = rider(app, "Anna", op)
        val (bela, belaWalkie, belaHeard) = rider(phone("bela"), "Bela", op)
        val (_, _, ciliHeard) = rider(phone("cili"), "Cili", op)

        val saved = mutableListOf<VoiceClip>()
        watch.launch { anna.saved.collect { synchronized(saved) { saved += it } } }
        anna.setTarget(op, PttTarget.All)
        anna.startTalking(op)
        until { saved.size == 1 }
        assertEquals(listOf("Anna"), belaHeard)
        assertEquals(listOf("Anna"), ciliHeard)
        val clip = bela.api.voiceClips(op, 10, true).single()
        assertEquals(saved.single().id, clip.id)
        val pcm = Codec2(Codec2.modeOf(clip.codec)).use { it.decodeAll(bela.api.voiceData(clip.id)) }
        assertEquals(8000, pcm.size)
        assertTrue(pcm.any { it > 1000 })
        until { belaWalkie.state.value.incoming == null }

        // A private talk to Béla only.
        anna.setTarget(op, PttTarget.Users(listOf(bela.user.value!!.id), listOf("Bela")))
        left = 8000
        anna.startTalking(op)
        until { saved.size == 2 }
        assertEquals(listOf("Anna", "Anna (privát)"), belaHeard)
        assertFalse(ciliHeard.size > 1)
    }
}
