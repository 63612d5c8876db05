/*
 * Forwards text-to-speech callbacks to the navigator: every way an utterance ends (done, either
 * error, or stop) calls speechEnded, while start is ignored.
 */
package hu.dorretro.ridershare.nav

import android.speech.tts.UtteranceProgressListener

internal class TtsListener(
    private val navigator: Navigator
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit

    override fun onDone(utteranceId: String?) {
        navigator.speechEnded()
    }

    /**
     * Still needed, because this deprecated overload is abstract in UtteranceProgressListener.
     */
    @Deprecated("régi API")
    override fun onError(utteranceId: String?) {
        navigator.speechEnded()
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        navigator.speechEnded()
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        navigator.speechEnded()
    }
}
