package hu.dorretro.ridershare

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hu.dorretro.ridershare.data.ApiClient
import hu.dorretro.ridershare.data.RiderRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/**
 * A few frames of time on the main looper, so Choreographer frames (and with them recomposition) come,
 * and a turn for what waits for the test's own runBlocking.
 */
private fun settle() {
    // Advances the main looper's clock by 100 ms, running the frame and posted messages that fall
    // due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // The yield gives coroutines waiting on this thread's runBlocking a turn.
    runBlocking { yield() }
}

/** Lets the main looper run until [done], or fails after [ms]. */
fun until(ms: Long = 20_000, done: () -> Boolean) {
    // The deadline uses wall-clock time, while settle advances the looper's own clock; each round
    // costs 100 ms of looper time and about 10 ms of real time.
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        settle()
        Thread.sleep(10)
    }
}

/**
 * Compose applies writes made outside a composition from a main-looper message. When an earlier
 * test in this process ended with that message queued, Robolectric dropped it and Compose posts
 * none again, so a screen can wait for those writes forever. Each Compose test calls this before
 * its screen starts: from then on the process's writes are also applied by a handler of its own.
 */
fun applySnapshotWrites() {
    // Reading the lazy value registers the observer, and does so only once per process however
    // often this is called.
    snapshotApplies
}

private val snapshotApplies by lazy {
    val main = Handler(Looper.getMainLooper())
    // Every snapshot write anywhere posts an apply to the main looper, so applies no longer depend
    // on Compose's own message.
    Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
}

/** Another phone in the same test: its own files, so its own settings and session. */
fun phone(app: Application, name: String): Context = object : ContextWrapper(app) {
    // Returning itself keeps code that asks for the application context on this phone's files.
    override fun getApplicationContext() = this
    // Files live in a subdirectory named after the phone, for example filesDir/anna, created if
    // missing.
    override fun getFilesDir() = File(app.filesDir, name).apply { mkdirs() }
}

/** What the dispatcher's console does at the stand-in's control path. */
fun StubServer.console(path: String, body: String) {
    // A plain POST of the body with no content type; any status outside 200..299 fails the test
    // through check.
    val c = java.net.URL(url + path).openConnection() as java.net.HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.outputStream.use { it.write(body.toByteArray()) }
    check(c.responseCode in 200..299)
}

suspend fun RiderRepository.signUp(at: StubServer, name: String, email: String = "${name.lowercase()}@example.org") {
    // MainActivity's first refresh waits for the stored session; it runs now, before there is one, and not amid the test.
    until { ready.value }
    // Runs whatever the ready state queued on the main looper before the account is made.
    shadowOf(Looper.getMainLooper()).idle()
    register(at.url, name, email, "titok123", nickname = name)
    verify(at.url, email, at.accounts.values.first { it.email == email }.code!!)
}

/** A SAR operation led by a signed-in dispatcher; the dispatcher's client and the operation's id. */
suspend fun StubServer.sarOperation(): Pair<ApiClient, Long> {
    // Registers and verifies the dispatcher with clients that carry no token, then uses a client
    // with the new token.
    val email = "sar@example.org"
    ApiClient({ url }, { null }).register("Irányító", email, "titok123")
    val token = ApiClient({ url }, { null }).verify(email, accounts.values.first { it.email == email }.code!!).token
    console("/stub/sar/operations", """{"name":"Eltűnt túrázó","dispatcherId":${accounts.values.first { it.email == email }.id}}""")
    return ApiClient({ url }, { token }) to groups.values.single { it.kind == "sar" }.id
}

/** Signs [repo] up and into operation [op], and selects it. */
suspend fun StubServer.joinSar(repo: RiderRepository, name: String, op: Long) {
    repo.signUp(this, name)
    // Needs the user that signUp just set; the invite goes through the console, then the rider
    // accepts it and selects the operation.
    console("/stub/sar/operations/$op/invite", """{"userId":${repo.user.value!!.id}}""")
    repo.respondSarInvite(op, accept = true)
    repo.selectGroup(op)
}

/**
 * The signed-in [repo] founds a group on [at] and selects it. On the running app [home] waits for the home
 * screen first: its refresh loop's first group refresh then finds no group, and can't write a list fetched
 * before the test's own changes amid the test (the loop's next one is 30 s of the test clock away).
 */
suspend fun RiderRepository.ownGroup(at: StubServer, name: String, group: String = "Bükk", home: () -> Unit = {}): hu.dorretro.ridershare.data.Group {
    signUp(at, name)
    home()
    // The groups are reloaded before selecting, so the new group's id is already in the list that
    // selectGroup works on.
    return api.createGroup(group).also { forceReloadGroups(); selectGroup(it.id) }
}

/** Another rider, signed up straight through the API, who joins [invite]'s group. */
suspend fun StubServer.member(name: String, invite: String): ApiClient {
    // Same sign-up path as sarOperation's dispatcher, then the member joins with the invite code.
    val email = "${name.lowercase()}@example.org"
    ApiClient({ url }, { null }).register(name, email, "titok123")
    val token = ApiClient({ url }, { null }).verify(email, accounts.values.first { it.email == email }.code!!).token
    return ApiClient({ url }, { token }).also { it.joinGroup(invite) }
}

/** Waits until [done], the composition getting its frames (its effects and collectors run on them) and the main looper its time. */
fun AndroidComposeTestRule<*, *>.waitFor(what: String, done: () -> Boolean) = waitUntil(what, 20_000) { settle(); done() }

/**
 * Opens a dialog that loads its data ([click]) while the stand-in holds its answers, until the dialog is
 * composed. Compose's test dispatcher runs an effect unconfined: one that a new dialog starts resumes on the
 * thread that finished its network call, and a quick answer can write its state before the recomposer knows
 * the dialog's composition, which then never shows it. A device starts effects after the composition.
 */
fun AndroidComposeTestRule<*, *>.openLoading(server: StubServer, click: () -> Unit) {
    val holding = java.util.concurrent.CountDownLatch(1)
    val release = java.util.concurrent.CountDownLatch(1)
    // A thread takes the server's monitor and keeps it until release, so answers that need that
    // lock wait.
    kotlin.concurrent.thread { synchronized(server) { holding.countDown(); release.await() } }
    // The click happens only after the lock is surely held; finally lets the answers through even
    // if the click fails.
    holding.await()
    try { click(); waitForIdle() } finally { release.countDown() }
}

/** Opens the ⋮ menu and waits for the group list that it reloads ("…" meanwhile), so that list can't land amid the test. */
fun AndroidComposeTestRule<*, *>.openMenu() {
    onNodeWithText("⋮").performClick()
    // The menu shows "…" until its group list arrives; waiting for it to go keeps that list from
    // landing mid-test.
    waitFor("the groups reloaded") { onAllNodesWithText("…").fetchSemanticsNodes().isEmpty() }
}

/** Waits until a text shows anywhere on the screen. */
fun AndroidComposeTestRule<*, *>.shows(text: String) = waitFor("\"$text\" shows") { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** FileProvider keeps each authority's roots for the whole process; each test's app has directories of its own. */
fun forgetFileProviderRoots() = (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Taps the map marker that [which] picks once it shows: Robolectric draws no map, so the marker's own click is called as a tap would. */
fun AndroidComposeTestRule<*, *>.tapMarker(what: String, which: (Marker) -> Boolean) {
    // The private listener field is read by reflection; only markers that have a listener can be
    // chosen.
    val click = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
    lateinit var marker: Marker
    waitFor(what) { activity.mapView().overlays.filterIsInstance<Marker>().firstOrNull { click.get(it) != null && which(it) }?.also { marker = it } != null }
    // The listener is called on the UI thread with the activity's map view, as a real tap would
    // call it.
    activity.runOnUiThread { (click.get(marker) as Marker.OnMarkerClickListener).onMarkerClick(marker, activity.mapView()) }
    waitForIdle()
}

/** The activity's map view. */
fun Activity.mapView(): MapView {
    // Depth-first search through the view tree for the first MapView; the !! below fails if the
    // activity has none.
    fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)!!
}
