package hu.dorretro.ridershare.voice

import android.media.ToneGenerator
import kotlinx.coroutines.delay

/**
 * Release waits 400 ms; if the coroutine is cancelled during the delay, release never runs.
 */
internal suspend fun releaseAfterDelay(generator: ToneGenerator) {
    delay(400)
    generator.release()
}
