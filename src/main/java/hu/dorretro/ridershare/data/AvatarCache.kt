package hu.dorretro.ridershare.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Riders' avatars by URL, downloaded once through [download] and kept decoded in memory.
 * A failed download is tried again on the next request.
 */
class AvatarCache(private val download: suspend (String) -> ByteArray) {
    private val bitmaps = LruCache<String, Bitmap>(64)

    /** The avatar if it is already loaded; never downloads. */
    fun peek(url: String?): Bitmap? = url?.let { bitmaps.get(it) }

    /** The avatar, downloaded first if needed; null when it can't be had. */
    suspend fun get(url: String): Bitmap? = peek(url) ?: runCatching {
        val bytes = download(url)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()?.also { bitmaps.put(url, it) }

    /** Loads every avatar of [urls] that is not loaded yet. */
    suspend fun prefetch(urls: List<String?>) = urls.filterNotNull().distinct().forEach { get(it) }

    companion object {
        /** Avatars are uploaded as JPEGs of at most 512 px on the longer side. */
        fun toUploadJpeg(bitmap: Bitmap): ByteArray {
            val scale = 512f / max(bitmap.width, bitmap.height)
            val sized = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
            return ByteArrayOutputStream().also { sized.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }
    }
}
