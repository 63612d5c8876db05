package hu.dorretro.ridershare.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Offline cache. API responses are stored as JSON under
 * filesDir/offline/<uid>/, one subtree per account, so one account's
 * cached data is never served to another.
 */
class OfflineStore(context: Context) {
    private val root = File(context.filesDir, "offline")
    private val lock = Mutex()

    private fun dir(uid: Long) = File(root, "$uid")
    private fun file(uid: Long, key: String) = File(dir(uid), "$key.json")

    /** Cached value for [key], or null when there is none or it cannot be decoded. */
    suspend fun <T> read(uid: Long, key: String, serializer: KSerializer<T>): T? =
        withContext(Dispatchers.IO) {
            // The Mutex only serializes calls on this instance. Other OfflineStore instances are
            // not locked out.
            lock.withLock {
                val f = file(uid, key)
                if (!f.exists()) null
                else runCatching { ApiClient.json.decodeFromString(serializer, f.readText()) }.getOrNull()
            }
        }

    /** Store [value] under [key]. Write-to-temp-then-rename; failures are ignored. */
    suspend fun <T> write(uid: Long, key: String, serializer: KSerializer<T>, value: T) =
        withContext(Dispatchers.IO) {
            lock.withLock {
                runCatching {
                    dir(uid).mkdirs()
                    val tmp = File(dir(uid), "$key.json.tmp")
                    tmp.writeText(ApiClient.json.encodeToString(serializer, value))
                    val target = file(uid, key)
                    // renameTo returns false when it cannot replace an existing target, so the old
                    // file is deleted and the rename tried once more. If that also fails, the temp
                    // file stays and the error is ignored.
                    if (!tmp.renameTo(target)) {
                        target.delete()
                        tmp.renameTo(target)
                    }
                }
            }
            Unit
        }

    suspend fun delete(uid: Long, key: String) = withContext(Dispatchers.IO) {
        lock.withLock { file(uid, key).delete() }
        Unit
    }

    /** Cache keys stored for [uid]. */
    suspend fun keys(uid: Long): List<String> = withContext(Dispatchers.IO) {
        lock.withLock {
            // listFiles returns null when the directory is missing, which gives an empty list.
            // Leftover .tmp files are not listed.
            dir(uid).listFiles()?.map { it.name }?.filter { it.endsWith(".json") }
                ?.map { it.removeSuffix(".json") } ?: emptyList()
        }
    }

    /** Drop every account's cache. */
    suspend fun clearAll() = withContext(Dispatchers.IO) {
        lock.withLock { root.deleteRecursively() }
        Unit
    }

    companion object {
        /**
         * True for connectivity failures: I/O errors such as unknown hosts and
         * timeouts, also when found in the cause chain. API errors are never
         * treated as network errors.
         */
        fun isNetworkError(e: Throwable?): Boolean {
            // Checked first, so an ApiException is never a network error, even if it is an
            // IOException. The cause chain is not searched past it.
            if (e == null || e is ApiException) return false
            if (e is UnknownHostException || e is SocketTimeoutException || e is IOException) return true
            val cause = e.cause
            // The identity check stops recursion when an exception is its own cause.
            return cause != null && cause !== e && isNetworkError(cause)
        }

        /** Hex SHA-1 fingerprint of the waypoints, mode, style, enabled
         *  options (sorted) and route distance of [t]. */
        fun tourHash(t: Tour): String {
            val raw = buildString {
                t.waypoints.forEach { append(it.lat).append(',').append(it.lng).append(',').append(it.straight).append(';') }
                append('|').append(t.mode)
                append('|').append(t.style)
                // Sorting makes the hash independent of map order. Null options append "null".
                append('|').append(t.options?.filterValues { it }?.keys?.sorted())
                append('|').append(t.route?.distance)
            }
            val digest = MessageDigest.getInstance("SHA-1").digest(raw.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff", so the result is
            // always 40 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
