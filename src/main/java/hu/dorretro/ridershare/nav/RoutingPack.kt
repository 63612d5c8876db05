/*
 * Keeps one offline routing file on the device and publishes its download state as a flow.
 * refreshState derives the state from the file, the auto-download preference and whether the
 * active network is metered. It starts a download only when the file is empty or missing,
 * auto-download or an explicit request allows it, and the network is unmetered. start streams the
 * pack into a .part file while reporting percent, then closes ValhallaRouter and renames the part
 * over the target, recording the time. On any failure the part is deleted and the state returns to
 * Missing.
 */
package hu.dorretro.ridershare.nav

import android.content.Context
import android.net.ConnectivityManager
import hu.dorretro.ridershare.repository
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The offline routing pack: the tile extract of Hungary that the on-device Valhalla engine plans
 * on. It comes from the own server (`GET {server}/api/routing/pack`) over an unmetered network
 * while auto-download is on.
 */
object RoutingPack {
    /**
     * Waiting means a download is allowed but the network is metered or cannot be checked; Missing
     * also covers a pack that is absent while auto-download is off.
     */
    sealed class State {
        data class Ready(val sizeMb: Long, val updatedAt: String?) : State()
        data class Downloading(val percent: Int) : State()
        object Waiting : State()
        object Missing : State()
    }

    private val _state = MutableStateFlow<State>(State.Missing)
    val state: StateFlow<State> = _state.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient()
    /**
     * Read by refreshState on the caller's thread while the download coroutine runs on IO.
     */
    @Volatile private var download: Job? = null

    fun file(ctx: Context): File = File(ctx.filesDir, "routing/hungary.tar")
    /**
     * Any non-empty file counts as ready; writing into a separate .part file keeps a half-written
     * download from counting.
     */
    fun ready(ctx: Context): Boolean = file(ctx).length() > 0

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("routing_pack", Context.MODE_PRIVATE)
    fun autoEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("auto", true)
    fun setAuto(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("auto", on).apply()

    /** The pack's state now; with auto-download on (or [now], the user's download), a missing pack starts downloading over an unmetered network. */
    fun refreshState(ctx: Context, now: Boolean = false) {
        // While a download runs, its own progress states are not overwritten.
        if (download?.isActive == true) return
        val f = file(ctx)
        // Checks run in order, so an existing file always wins. A null connectivity service counts
        // as metered and starts nothing. The Downloading(0) branch hands start the application
        // context, so the coroutine holds no activity.
        _state.value = when {
            // Size in whole megabytes, rounded down: 45,600,000 bytes shows as 45.
            f.length() > 0 -> State.Ready(f.length() / 1_000_000, prefs(ctx).getString("updatedAt", null))
            !autoEnabled(ctx) && !now -> State.Missing
            ctx.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered != false -> State.Waiting
            else -> State.Downloading(0).also { start(ctx.applicationContext, ctx.repository.serverUrl.value) }
        }
    }

    private fun start(ctx: Context, server: String) {
        download = scope.launch {
            val target = file(ctx)
            // The parent folder is created before the part file is opened.
            val part = File(target.parentFile, "${target.name}.part").apply { parentFile!!.mkdirs() }
            val ok = runCatching {
                http.newCall(Request.Builder().url("${server.trim().trimEnd('/')}/api/routing/pack").build()).execute().use { r ->
                    check(r.isSuccessful) { "HTTP ${r.code}" }
                    val body = r.body!!
                    val total = body.contentLength()
                    part.outputStream().use { out ->
                        val input = body.byteStream()
                        val buf = ByteArray(64 * 1024)
                        var got = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            // Without a content length the state stays at 0 percent until the end.
                            if (total > 0) _state.value = State.Downloading((got * 100 / total).toInt())
                        }
                    }
                }
                // The engine keeps the old file open: it lets go before the new one takes its place.
                ValhallaRouter.close()
                // A failed rename throws inside runCatching, so the part is deleted and the state
                // becomes Missing.
                check(part.renameTo(target))
                prefs(ctx).edit().putString("updatedAt", Instant.now().toString()).apply()
            }.isSuccess
            if (!ok) part.delete()
            _state.value = if (ok) State.Ready(target.length() / 1_000_000, prefs(ctx).getString("updatedAt", null)) else State.Missing
        }
    }
}
