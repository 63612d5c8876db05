/*
 * Shows a DashPresentation of the own position (ownFix) on a virtual display that draws into the
 * dash's surface. Touches from the dash go through DashTouch, which turns them into MotionEvents
 * and hands them to the current presentation. attach keeps the display when the size is unchanged
 * and rebuilds it otherwise. The profile is cached, so a presentation created later receives it
 * too. release resets touch state before it tears the display down.
 */
package hu.dorretro.ridershare.dash

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.view.Surface

import hu.dorretro.ridershare.data.Fix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * **Saját kijelző** – a DirtPingDash.
 *
 * Egy [VirtualDisplay]-en egy [DashPresentation]-t mutatunk, amely a saját
 * pozíciót ([Fix]) jeleníti meg; a dash érintéseit a [DashTouch] adja át neki.
 */
class DirtPingSource(
    private val context: Context,
    private val scope: CoroutineScope,
    private val ownFix: StateFlow<Fix?>,
) : DashSource {

    private var display: VirtualDisplay? = null
    private var presentation: DashPresentation? = null
    private var size: Pair<Int, Int>? = null
    private var profile: DashProfile? = null

    /**
     * The lambda reads presentation on every dispatch, so events reach whichever presentation is
     * current and are dropped while there is none.
     */
    private val touch = DashTouch { presentation?.dispatchTouchEvent(it) }

    override fun attach(surface: Surface, width: Int, height: Int) {
        val current = display
        // Same size means only the surface is swapped: 800x480 then 800x480 keeps the
        // presentation, while 800x480 then 1024x600 rebuilds everything.
        if (current != null && size == width to height) {
            current.setSurface(surface)
            return
        }
        // Resets touch state and drops the old presentation and display before new ones are built.
        release()

        size = width to height
        val dm = context.getSystemService(DisplayManager::class.java)!!
        val vd = dm.createVirtualDisplay(
            "DirtPingDash",
            width,
            height,
            dashDpi(width, height),
            surface,
            // Csak a saját tartalmát mutatja, nem tükröz.
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        )
        display = vd

        val presentation = DashPresentation(context, vd.display, scope, ownFix)
        // A profile set before attach is applied here, before show.
        profile?.let { presentation.setProfile(it) }
        presentation.show()
        this.presentation = presentation
    }

    override fun setProfile(profile: DashProfile) {
        this.profile = profile
        presentation?.setProfile(profile)
    }

    override fun touch(action: Int, x: Int, y: Int, pointer: Int) {
        // Csak akkor, ha tényleg mi vagyunk a kijelzőn.
        if (presentation == null) return
        // Action codes 1, 2 and 3 are read by DashTouch as up, down and move.
        touch.onDash(action, x.toFloat(), y.toFloat(), pointer)
    }

    override fun command(cmd: DashCommand) {
        presentation?.command(cmd)
    }

    override fun release() {
        // Runs first because the pending UP events it emits are dispatched to the presentation,
        // which is nulled just below.
        touch.reset()
        // runCatching means a failing dismiss still lets the display be released.
        runCatching { presentation?.dismiss() }
        presentation = null
        runCatching { display?.release() }
        display = null
        // A cleared size makes the next attach build a new display.
        size = null
    }
}
