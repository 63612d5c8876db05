/*
 * Drives the walkie-talkie end to end. Several riders, each a RiderRepository on its own phone
 * context, join one search-and-rescue operation on the stub server and connect a Walkie over
 * socket.io. Robolectric's AudioRecord shadow feeds synthetic microphone samples. Collectors on a
 * background scope record which speaker labels each phone showed, so the tests can check who heard
 * a talk, that it was saved and decodes as a clip, and that the dispatcher can cut into a rider's
 * talk. Teardown disconnects the walkies before it cancels the scopes and closes the server.
 */
package hu.dorretro.ridershare.voice

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.VoiceClip
import hu.dorretro.ridershare.joinSar
import hu.dorretro.ridershare.phone
import hu.dorretro.ridershare.sarOperation
import hu.dorretro.ridershare.until
import io.socket.client.IO
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WalkieTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds only the test's own collectors. They run on Default rather than on the main dispatcher
     * the repositories use, and the lists they fill are read under a lock.
     */
    private val watch = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Every walkie made is kept here so that stop can disconnect it before the server goes away.
     */
    private val walkies = mutableListOf<Walkie>()

    init {
        // The phones here share socket.io's one static HTTP client and its five requests a host, so one phone's
        // long poll could hold back another's talk; each real phone has a client of its own.
        OkHttpClient.Builder().dispatcher(Dispatcher().apply { maxRequestsPerHost = 64 }).build()
            .let { IO.setDefaultOkHttpCallFactory(it); IO.setDefaultOkHttpWebSocketFactory(it) }
    }

    @After
    fun stop() {
        walkies.forEach { it.disconnect() }
        scope.cancel()
        watch.cancel()
        server.close()
    }

    /** A rider of the operation with a connected walkie-talkie, and who its speaker label showed. */
    private suspend fun rider(context: Context, name: String, op: Long): Triple<RiderRepository, Walkie, MutableList<String>> {
        val repo = RiderRepository(context, scope)
        server.joinSar(repo, name, op)
        val walkie = Walkie(context, repo).also { walkies += it }
        walkie.connect()
        val heard = mutableListOf<String>()
        // Adds a label only when it differs from the last one recorded, so state updates that
        // repeat a label during one talk give a single entry. A second talk with the same label
        // would add nothing, which is why the private talk is told apart by its "(privát)" label.
        watch.launch { walkie.state.collect { s -> s.incoming?.let { synchronized(heard) { if (heard.lastOrNull() != it) heard += it } } } }
        until { walkie.state.value.connected }
        return Triple(repo, walkie, heard)
    }

    @Test
    fun aTalkReachesItsTargetsAndIsSavedAsAClip() = runBlocking {
        // One second of a 440 Hz tone from the microphone at its pace (so the speaker's label is seen), then the take ends.
        var left = 8000
        // The provider is global to the AudioRecord shadow, so it has to be set before any walkie
        // starts recording.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val n = minOf(size, left)
                    // The phase comes from the running sample index 8000 - left + i, so the tone
                    // carries on smoothly across reads. For example, after a first read of 320
                    // samples the next read starts at index 320.
                    for (i in 0 until n) a[offset + i] = (8000 * sin((8000 - left + i) * 2 * Math.PI * 440 / 8000)).toInt().toShort()
                    left -= n
                    // Eight samples make one millisecond at 8 kHz, so a read of 1600 samples
                    // sleeps 200 ms. When left reaches 0, reads return 0 and no time passes.
                    Thread.sleep(n / 8L)
                    return n
                }
            }
        }
        val (_, op) = server.sarOperation()
        val (_, anna, _) = rider(app, "Anna", op)
        val (bela, belaWalkie, belaHeard) = rider(phone(app, "bela"), "Bela", op)
        val (_, _, ciliHeard) = rider(phone(app, "cili"), "Cili", op)

        val saved = mutableListOf<VoiceClip>()
        watch.launch { anna.saved.collect { synchronized(saved) { saved += it } } }
        anna.setTarget(op, PttTarget.All)
        anna.startTalking(op)
        // Anna's repository emits a clip on saved once the server has stored it, so a count of 1
        // means the first talk is finished.
        until { saved.size == 1 }
        assertEquals(listOf("Anna"), belaHeard)
        assertEquals(listOf("Anna"), ciliHeard)
        // Fetched as Bela, this checks that the clip is visible to a target and that exactly one
        // clip exists so far.
        val clip = bela.api.voiceClips(op, 10, true).single()
        assertEquals(saved.single().id, clip.id)
        val pcm = Codec2(Codec2.modeOf(clip.codec)).use { it.decodeAll(bela.api.voiceData(clip.id)) }
        // The decoded length has to equal the 8000 samples recorded, so none of the one-second
        // take may be lost in encoding.
        assertEquals(8000, pcm.size)
        // The tone peaks near 8000, so samples above 1000 show that real sound survived the codec,
        // not silence.
        assertTrue(pcm.any { it > 1000 })
        // Waits until Bela's incoming label has cleared, so the next talk begins on an idle
        // channel.
        until { belaWalkie.state.value.incoming == null }

        // A private talk to Béla only.
        left = 8000
        // Targets Bela alone, by his user id and display name.
        anna.setTarget(op, PttTarget.Users(listOf(bela.user.value!!.id), listOf("Bela")))
        anna.startTalking(op)
        until { saved.size == 2 }
        assertEquals(listOf("Anna", "Anna (privát)"), belaHeard)
        // Cili's list is unchanged, so she was not reached by the private talk.
        assertEquals(listOf("Anna"), ciliHeard)
    }

    @Test
    fun theDispatcherBreaksIntoARidersTalk() = runBlocking {
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                // Silence at a microphone's pace (8 samples a millisecond), so the talk lasts until it is cut.
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(it / 8L) }
            }
        }
        val (_, op) = server.sarOperation()
        val (_, anna, _) = rider(app, "Anna", op)
        val told = mutableListOf<String>()
        // The collector is started before the talk so that no error message can be missed.
        watch.launch { anna.errors.collect { synchronized(told) { told += it } } }
        val desk = phone(app, "desk")
        // The repository has to report ready before login is called on it.
        val dispatcher = RiderRepository(desk, scope).also { r -> until { r.ready.value } }
        dispatcher.login(server.url, "sar@example.org", "titok123")
        val deskWalkie = Walkie(desk, dispatcher).apply { walkies += this; connect() }
        until { deskWalkie.state.value.connected }
        anna.startTalking(op)
        // The desk sees the channel taken by Anna before it presses to talk, so its press is an
        // interruption rather than a plain talk.
        until { deskWalkie.state.value.busy != null }
        deskWalkie.startTalking(op)
        // Anna's own talk ends: her talkingTo clears once the dispatcher takes over.
        until { anna.state.value.talkingTo == null }
        // Anna must also be told about the interruption through her errors stream.
        until { synchronized(told) { told.any { it.startsWith("Irányító közbeszólt") } } }
        // Ends the desk's talk, which would otherwise run on silence until teardown.
        deskWalkie.stopTalking()
    }
}
