package hu.dorretro.ridershare.voice

import android.media.ToneGenerator
import kotlinx.coroutines.delay

/**
 * Release waits 400 ms; if the coroutine is cancelled during the delay, it is released at once.
 */
internal suspend fun releaseAfterDelay(generator: ToneGenerator) {
    try {
        delay(400)
    } finally {
        generator.release()
    }
}
