package hu.dorretro.ridershare.ui

import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Place links that reach the running app outside an app-link tap: copied to the clipboard or
 * shared to it as text. Each link is handed on once.
 */
object LinkCapture {
    private val LINK = Regex("https://[\\w.-]*placelinks\\.example/h/[^\\s\"'<>]+")
    private val _urls = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val urls: SharedFlow<String> = _urls.asSharedFlow()
    private var last: String? = null

    /** Hands on the first place link in [text], unless it was the last one handed on. */
    fun offer(text: CharSequence?) {
        val url = text?.let { LINK.find(it)?.value } ?: return
        if (url == last) return
        last = url
        _urls.tryEmit(url)
    }

    /** Offers what is copied to the clipboard while the app runs. */
    fun watchClipboard(context: Context) {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        clipboard.addPrimaryClipChangedListener {
            runCatching { clipboard.primaryClip?.getItemAt(0)?.coerceToText(context) }.getOrNull()?.let(::offer)
        }
    }
}
