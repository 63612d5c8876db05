package hu.dorretro.ridershare.dash

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

/**
 * Óra-szinkron válasz készítése a kijelzőnek.
 */
object DashClock {

    // yyyy-MM-dd HH:mm:ss.SSS + 6 konstans "0" jegy (= 29 bájt).
    private fun stamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) + "000000"

    /**
     * Ha a kérés 16. bájtjától kezdődő szöveg üres, vagy 1969–1971-es dátummal
     * kezdődik, a helyére a telefon aktuális idejét írja; egyébként a kérés
     * másolatát adja vissza.
     */
    fun timeSyncReply(request: ByteArray): ByteArray {
        // A kérésben már szereplő idő; valós dátumnál változatlanul visszaküldjük.
        val cur = if (request.size >= 16)
            // Bytes from offset 16 to the end are the time text; trim drops the surrounding
            // whitespace.
            String(request, 16, request.size - 16, Charsets.US_ASCII).trim() else ""
        val curYear = cur.take(4)
        // A non-numeric year prefix counts as a real date, so the request is echoed unchanged.
        if (cur.isNotBlank() && curYear.toIntOrNull()?.let { it in 1969..1971 } != true)
            return request.copyOf()

        // Legalább 45 bájtos puffer: 16 bájt fejléc + az időbélyeg szövege.
        val out = ByteBuffer
            .allocate(maxOf(45, request.size))
            .order(ByteOrder.LITTLE_ENDIAN)
        // A request longer than 45 bytes keeps its full size, and its bytes past offset 45
        // survive.
        out.put(request)
        // Rövid kérésnél alapértelmezett fejlécet írunk az elejére.
        if (request.size < 16) {
            (out as Buffer).position(0)
            // Four little-endian ints fill exactly the 16 header bytes and overwrite the short
            // request's bytes.
            out.putInt(-2).putInt(0).putInt(1).putInt(0)
        }
        val bytes = out.array()
        val ts = stamp().toByteArray(Charsets.US_ASCII)
        // The 29-byte stamp lands at offsets 16–44; minOf only guards the copy length.
        System.arraycopy(ts, 0, bytes, 16, minOf(ts.size, bytes.size - 16))
        return bytes
    }
}
