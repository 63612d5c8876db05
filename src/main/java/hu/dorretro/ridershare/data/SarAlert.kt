/*
 * Vibrates and/or plays the default notification sound on request, dropping any call made within
 * two seconds of the last accepted one. Each channel runs in its own runCatching, so an exception
 * in vibration does not stop the sound.
 */
package hu.dorretro.ridershare.data

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Lokális riasztás (rezgés / hang).
 * "Task" esetén hosszabb rezgési minta.
 */
object SarAlert {
    /**
     * Time in milliseconds of the last accepted call, shared by every caller of the object.
     */
    private var last = 0L

    /** 2 mp-en belüli ismételt hívást elnyel. */
    fun alert(context: Context, vibrate: Boolean, sound: Boolean, task: Boolean) {
        val now = System.currentTimeMillis()
        // A call 1,500 ms after the last accepted one returns here and leaves the timestamp
        // unchanged.
        if (now - last < 2_000) return
        last = now

        if (vibrate) runCatching {
            val vib: Vibrator? = if (Build.VERSION.SDK_INT >= 31)
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // Timings alternate off/on in milliseconds, starting with no delay; the -1 below plays
            // the pattern once without repeating.
            val p = if (task) longArrayOf(0, 400, 200, 400, 200, 600) else longArrayOf(0, 250, 150, 250)
            vib?.vibrate(VibrationEffect.createWaveform(p, -1))
        }
        if (sound) runCatching {
            // A missing default sound or ringtone ends only this block.
            val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return@runCatching
            val r: Ringtone = RingtoneManager.getRingtone(context.applicationContext, uri) ?: return@runCatching
            @Suppress("DEPRECATION")
            r.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            r.play()
        }
    }
}
