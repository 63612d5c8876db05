package hu.dorretro.ridershare.voice

import java.io.Closeable

/**
 * A Codec2 hangkodek Kotlin-burkolója a natív `dpvoice` könyvtár fölött.
 */
class Codec2(mode: Int = MODE_1600) : Closeable {

    /**
     * Zero means closed. Every codec call checks this, and close sets it.
     */
    private var handle: Long = nativeCreate(mode)

    /** Egy dekódolt keret mintaszáma. */
    val samplesPerFrame: Int = nativeSamplesPerFrame(handle)

    /** Egy tömörített keret bájtszáma. */
    val bytesPerFrame: Int = nativeBytesPerFrame(handle)

    /** [samplesPerFrame] minta → egy keretnyi bitfolyam. */
    fun encode(pcm: ShortArray): ByteArray {
        check(handle != 0L) { "Codec2 lezárva" }
        // Native code returns null for input shorter than a frame, which surfaces here as an
        // IllegalStateException.
        return checkNotNull(nativeEncode(handle, pcm)) { "Rövid keret" }
    }

    /** Egy keretnyi bitfolyam (az [offset] pozíciótól) → dekódolt minták. */
    fun decode(data: ByteArray, offset: Int = 0): ShortArray {
        check(handle != 0L) { "Codec2 lezárva" }
        return checkNotNull(nativeDecode(handle, data, offset)) { "Rövid keret" }
    }

    /** A teljes adat dekódolása keretenként; a csonka utolsó keret kimarad. */
    fun decodeAll(data: ByteArray): ShortArray {
        // For example, 25 bytes at 8 bytes per frame give 3 frames, and the last byte is dropped.
        val frames = data.size / bytesPerFrame
        val out = ShortArray(frames * samplesPerFrame)
        for (i in 0 until frames) {
            decode(data, i * bytesPerFrame).copyInto(out, i * samplesPerFrame)
        }
        return out
    }

    /**
     * Closing twice is harmless, because the handle is destroyed only while it is still nonzero.
     */
    override fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    companion object {
        /**
         * This runs when the class is initialised, so the library is loaded before the
         * constructor's first native call.
         */
        init {
            System.loadLibrary("dpvoice")
        }

        /** Bitráták — illeszkednie kell a kódoló és a dekódoló fél között! */
        const val MODE_3200 = 0
        const val MODE_2400 = 1

        /** Alapértelmezett mód: 1600 bit/s. */
        const val MODE_1600 = 2

        /** Mintavételi frekvencia (Hz). */
        const val SAMPLE_RATE = 8000

        /** Bitráta (bit/s) → MODE_ konstans; ismeretlen értékre [MODE_1600]. */
        fun modeOf(bps: Int): Int = when (bps) {
            // An unrecognised bitrate silently becomes 1600, so both sides must pass the same
            // value.
            3200 -> MODE_3200
            2400 -> MODE_2400
            else -> MODE_1600
        }

        @JvmStatic private external fun nativeCreate(mode: Int): Long
        @JvmStatic private external fun nativeDestroy(handle: Long)
        @JvmStatic private external fun nativeSamplesPerFrame(handle: Long): Int
        @JvmStatic private external fun nativeBytesPerFrame(handle: Long): Int
        @JvmStatic private external fun nativeEncode(handle: Long, pcm: ShortArray): ByteArray?
        @JvmStatic private external fun nativeDecode(handle: Long, data: ByteArray, offset: Int): ShortArray?
    }
}
