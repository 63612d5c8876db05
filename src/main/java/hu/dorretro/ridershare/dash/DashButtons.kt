package hu.dorretro.ridershare.dash

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.KeyEvent

/**
 * The handlebar buttons, which the motorcycle sends over Bluetooth as media keys: ▲ zooms in,
 * ▼ zooms out, ▲▲ recentres, ▼▼ shows the whole route, OK cycles the zoom.
 */
class DashButtons(context: Context, private val onCommand: (DashCommand) -> Unit) {
    private val session = MediaSession(context, "RiderShare dash")
    private var lastKey = 0
    private var lastAt = 0L

    init {
        session.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(intent: Intent): Boolean {
                @Suppress("DEPRECATION")
                val e = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
                return e.action == KeyEvent.ACTION_DOWN && key(e.keyCode)
            }
        })
    }

    /** The buttons are taken while a picture goes to the dash. */
    fun onStreamingStarted() {
        session.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f)
            .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS).build())
        session.isActive = true
    }

    fun key(code: Int): Boolean {
        val up = code in setOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_VOLUME_UP)
        val down = code in setOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        val ok = code in setOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)
        if (!up && !down && !ok) return false
        val now = SystemClock.uptimeMillis()
        val double = code == lastKey && now - lastAt < DOUBLE_MS
        lastKey = if (double) 0 else code
        lastAt = now
        onCommand(when {
            ok -> DashCommand.CYCLE_ZOOM
            up -> if (double) DashCommand.RECENTER else DashCommand.ZOOM_IN
            else -> if (double) DashCommand.OVERVIEW else DashCommand.ZOOM_OUT
        })
        return true
    }

    fun release() {
        session.isActive = false
        session.release()
    }

    companion object {
        const val DOUBLE_MS = 400L
    }
}
