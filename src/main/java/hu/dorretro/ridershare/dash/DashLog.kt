package hu.dorretro.ridershare.dash

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The dash link's log: to logcat and into a bounded buffer that "Napló megosztása" shares. */
object DashLog {
    private const val MAX = 2000
    private val lines = ArrayDeque<String>()
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)

    fun add(line: String) = synchronized(lines) {
        lines.addLast("${time.format(Date())} $line")
        while (lines.size > MAX) lines.removeFirst()
    }

    fun i(tag: String, msg: String) { Log.i(tag, msg); add("$tag: $msg") }
    fun w(tag: String, msg: String) { Log.w(tag, msg); add("⚠ $tag: $msg") }
    fun d(tag: String, msg: String) { Log.d(tag, msg); add("$tag: $msg") }

    /** The whole buffer, oldest line first. */
    fun text(): String = synchronized(lines) { lines.joinToString("\n") }
}
