/*
 * Mirrors the phone screen onto the dash surface through a MediaProjection built from a permission
 * result. The projection is made once, at construction, and if it cannot be made, onError is
 * called right away. attach creates an auto-mirroring virtual display on the first call and later
 * only resizes it and moves it to the new surface. release marks the stop as intended, so a stop
 * raised by the system is the only one reported. Touches, profiles and commands are ignored here.
 */
package hu.dorretro.ridershare.dash

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Surface

/**
 * **Mobiltükrözés** – a telefon képernyőjét MediaProjection-nel a dashra tükrözi.
 */
class MirrorSource(
    context: Context,
    resultCode: Int,
    data: Intent,
    private val onError: (String) -> Unit,
) : DashSource {

    private var display: VirtualDisplay? = null

    /**
     * A szándékos leállítás NEM esemény: ne mondjuk, hogy megállt, ha mi álltuk le.
     */
    private var stopped = false

    /**
     * Projection and display callbacks are delivered on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Ha a rendszer állítja le a projekciót, felszabadítjuk a virtuális kijelzőt,
     * és jelezzük a hibát.
     */
    private val callback = object : MediaProjection.Callback() {
        override fun onStop() {
            // Stops caused by release are not reported as errors.
            if (stopped) return
            DashLog.i(TAG, "A rendszer leállította a képernyőtükrözést")
            runCatching { display?.release() }
            display = null
            // With projection null, later attach calls return without creating a display.
            projection = null
            onError("A képernyőtükrözés leállt. Indítsd újra a kapcsolatot a tükrözéshez.")
        }
    }

    /**
     * Both a missing service and an exception leave this null, which init reports.
     */
    private var projection: MediaProjection? =
        context.getSystemService(MediaProjectionManager::class.java)?.let { mpm ->
            try {
                mpm.getMediaProjection(resultCode, data)
            } catch (e: Exception) {
                DashLog.w(TAG, "MediaProjection hiba: ${e.message}")
                null
            }
        }

    /**
     * The callback is declared above, so it is already built when init registers it.
     */
    init {
        val current = projection
        if (current == null) {
            onError("A képernyőtükrözés nem indult el (nincs engedély).")
        } else {
            // Registering before createVirtualDisplay is required by recent Android versions for
            // capture.
            current.registerCallback(callback, handler)
        }
    }

    override fun attach(surface: Surface, width: Int, height: Int) {
        val dpi = dashDpi(width, height)
        val current = display
        // For example, moving from 800x480 to 1024x600 resizes the display to the new dpi instead
        // of creating a second one.
        if (current != null) {
            // Már van kijelző: csak átméretezzük és az új felületre tesszük.
            current.resize(width, height, dpi)
            current.setSurface(surface)
            return
        }
        // Without a projection, nothing is created; the error was already reported.
        val projection = projection ?: return

        display = try {
            projection.createVirtualDisplay(
                "DirtPingMirror",
                width,
                height,
                dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface,
                null,
                handler,
            )
        } catch (e: Exception) {
            DashLog.w(TAG, "Tükrözés hiba: ${e.message}")
            onError("A képernyőtükrözés nem indult el: ${e.message}")
            // display stays null, so the next attach tries again.
            null
        }
    }

    /**
     * Mirroring shows the phone screen as it is, so profiles have no effect.
     */
    override fun setProfile(profile: DashProfile) {}

    override fun touch(action: Int, x: Int, y: Int, pointer: Int) {
        // Tükrözéskor nem küldünk érintést.
    }

    override fun command(cmd: DashCommand) {}

    override fun release() {
        // Set first, so an onStop raised by the steps below is ignored.
        stopped = true
        runCatching { display?.release() }
        display = null
        // Unregistered before stop, so our own stop does not reach the callback.
        runCatching { projection?.unregisterCallback(callback) }
        runCatching { projection?.stop() }
        projection = null
    }

    companion object {
        private const val TAG = "DashMirror"
    }
}
