/*
 * Translates Hungarian UI strings into the selected language using a dictionary held in Compose
 * snapshot state, so composables that read it recompose when it changes. setLang first applies a
 * copy cached in the app's files directory, then fetches the JSON from the server, caches it and
 * swaps it in. t tries an exact lookup, then a case-insensitive lookup, then templates with
 * placeholders. If those miss, it splits on separators or strips leading and trailing punctuation,
 * recursing at most three levels deep. Choosing Hungarian clears the dictionary, so t returns its
 * input unchanged.
 */
package hu.dorretro.ridershare

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Mutable current-language store. Compose recomposes when [lang] changes because every read
 * goes through a snapshot state. Use [t] in composables.
 */
object I18n {
    val LANGS = listOf("hu", "en", "ro", "he")
    val NAMES = mapOf("hu" to "Magyar", "en" to "English", "ro" to "Română", "he" to "עברית")

    /**
     * Only setLang changes this, and only after a dictionary has been loaded for the new language.
     */
    var lang by mutableStateOf("hu")
        private set
    /**
     * While this is null, t returns every string as given.
     */
    private var dict by mutableStateOf<Dict?>(null)

    val locale: Locale
        get() = Locale.forLanguageTag(
            when (lang) { "en" -> "en-GB"; "ro" -> "ro-RO"; "he" -> "he-IL"; else -> "hu-HU" }
        )

    private val LETTER = Regex("[a-zA-ZáéíóöőúüűÁÉÍÓÖŐÚÜŰ]")
    /**
     * Group 1 is a leading run of characters that are not letters or digits, excluding „ and (,
     * and group 2 is the rest; "• Mentés" splits into "• " and "Mentés".
     */
    private val LEAD = Regex("^([^a-zA-ZáéíóöőúüűÁÉÍÓÖŐÚÜŰ0-9„(]+)(.+)$")
    /**
     * Group 2 is trailing punctuation with optional whitespace before it, and group 1 ends at the
     * last letter, digit or closing mark; "Mentés:" splits into "Mentés" and ":".
     */
    private val TAIL = Regex("^(.*[a-zA-ZáéíóöőúüűÁÉÍÓÖŐÚÜŰ0-9).!?”])(\\s*[^a-zA-ZáéíóöőúüűÁÉÍÓÖŐÚÜŰ0-9]+)$")

    suspend fun setLang(context: Context, l: String, serverUrl: String) {
        if (l !in LANGS) return
        if (l == "hu") { lang = l; dict = null; return }

        val cache = File(context.filesDir, "i18n-$l.json")

        // Apply the cached dict immediately (offline-friendly)
        if (l != lang || dict == null) {
            withContext(Dispatchers.IO) { runCatching { parse(cache.readText()) }.getOrNull() }.also {
                if (it != null) { dict = it; lang = l }
            }
        }

        // Refresh from the server and cache the result
        val fresh = withContext(Dispatchers.IO) {
            runCatching {
                val r = http.newCall(Request.Builder().url("${serverUrl.trimEnd('/')}/i18n/$l.json").build()).execute()
                r.use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrNull()
        } ?: return
        // Parsing comes before the cache write, so a malformed response never replaces the cached
        // file.
        val parsed = withContext(Dispatchers.Default) { runCatching { parse(fresh) }.getOrNull() } ?: return
        withContext(Dispatchers.IO) { runCatching { cache.writeText(fresh) } }
        dict = parsed
        lang = l
    }

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private class Dict(val exact: Map<String, String>, val lower: Map<String, String>, val tpl: List<Pattern>)
    private class Pattern(val re: Regex, val order: List<Int>, val to: String)

    private fun parse(raw: String): Dict {
        val obj = Json.parseToJsonElement(raw).jsonObject
        /**
         * A missing "exact" or "tpl" key throws; setLang's runCatching turns that into a skipped
         * update.
         */
        val exact = obj["exact"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
        val lower = HashMap<String, String>()
        /**
         * When keys differ only in case, the first one in map order wins.
         */
        for ((k, v) in exact) lower.putIfAbsent(k.lowercase(), v)
        val tpl = (obj["tpl"] as JsonArray).map { el ->
            val cols = el.jsonArray.map { it.jsonPrimitive.content }
            val from = cols[0]; val to = cols[1]
            // For "{0} perc" the parts are "" and " perc", giving ^(.+?) perc$ with order [0];
            // only single-digit placeholders are recognised.
            val parts = from.split(Regex("\\{\\d\\}")).map { Regex.escape(it) }
            val re = Regex("^" + parts.joinToString("(.+?)") + "$")
            val order = Regex("\\{(\\d)\\}").findAll(from).map { it.groupValues[1].toInt() }.toList()
            Pattern(re, order, to)
        }
        return Dict(exact, lower, tpl)
    }

    /** Translate a Hungarian UI string to the current language. Falls back to the original. */
    fun t(text: String, depth: Int = 0): String {
        val d = dict ?: return text
        // Lookups use trimmed text with inner whitespace runs collapsed to single spaces.
        val core = text.trim().replace(Regex("\\s+"), " ")
        if (core.isEmpty() || !LETTER.containsMatchIn(core)) return text   // no translatable letters

        var hit: String? = d.exact[core] ?: d.lower[core.lowercase()]
        if (hit == null && depth < 3) {
            for (p in d.tpl) {
                val m = p.re.find(core) ?: continue
                val vals = HashMap<Int, String>()
                // Capture group i+1 fills placeholder order[i], and each captured value is itself
                // translated one level deeper.
                p.order.forEachIndexed { i, o -> vals[o] = t(m.groupValues[i + 1], depth + 1) }
                // The first matching template wins; a target placeholder absent from the source
                // becomes empty.
                hit = p.to.replace(Regex("\\{(\\d)\\}")) { vals[it.groupValues[1].toInt()] ?: "" }
                break
            }
        }
        if (hit == null && depth < 3) {
            // Splitting uses the original text, and the result is kept only if at least one part
            // actually translated.
            for (sep in listOf(" · ", "\n", " – ")) {
                if (text.contains(sep)) {
                    val parts = text.split(sep).map { t(it, depth + 1) }
                    if (parts != text.split(sep)) { hit = parts.joinToString(sep); break }
                }
            }
        }
        if (hit == null && depth < 3) {
            val m = LEAD.find(core)
            if (m != null) {
                val body = t(m.groupValues[2], depth + 1)
                if (body != m.groupValues[2]) hit = m.groupValues[1] + body
            }
        }
        if (hit == null && depth < 3) {
            val m = TAIL.find(core)
            if (m != null) {
                val body = t(m.groupValues[1], depth + 1)
                if (body != m.groupValues[1]) hit = body + m.groupValues[2]
            }
        }
        // Nothing matched, so the caller gets the input back unchanged.
        if (hit == null) return text

        // restore original surrounding whitespace
        val lead = text.takeWhile { it.isWhitespace() }
        val tail = text.takeLastWhile { it.isWhitespace() }
        // The translation is re-wrapped in the input's own leading and trailing whitespace.
        return if (lead.length == text.length) hit else lead + hit.trim() + tail
    }
}

/**
 * Shorthand for I18n.t at depth zero.
 */
fun tr(text: String): String = I18n.t(text)
