package hu.dorretro.ridershare.drone

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Remote ID rádióüzenetek dekódolása: Bluetooth (BLE) service data és Wi-Fi vendor IE.
 *
 * Az üzenet típusa az első bájt felső 4 bitjén:
 *  - 0x0: BasicID, UA típus az 1. bájt alsó 4 bitjén, utána 20 bájt ASCII azonosító
 *  - 0x1: Location, állapot, irány, sebesség, 4-4 bájt szélesség/hosszúság
 *         (little-endian, 1e-7 fok), magasság
 *  - 0x4: System, operátor szélessége/hosszúsága
 *  - 0xF: üzenetcsomag, legfeljebb 9 darab 25 bájtos üzenettel
 */
object RemoteId {

    private const val MSG = 25

    data class Info(
        val uasId: String? = null,
        val uaType: Int? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val alt: Double? = null,
        val heading: Double? = null,
        val speed: Double? = null,
        val operatorLat: Double? = null,
        val operatorLng: Double? = null,
    )

    fun typeName(t: Int?): String = when (t) {
        1 -> "repülőgép"
        2 -> "multikopter"
        3 -> "giroplán"
        4 -> "VTOL"
        5 -> "ornitopter"
        6 -> "vitorlázó"
        7 -> "sárkány"
        8 -> "ballon"
        9 -> "kötött ballon"
        10 -> "léghajó"
        11 -> "ejtőernyő"
        12 -> "rakéta"
        13 -> "kötött"
        14 -> "földi akadály"
        else -> "drón"
    }

    /** BLE service data -> üzenetek listája. */
    fun parseBle(serviceData: ByteArray): List<Info> {
        // Needs the 2 header bytes plus at least one full 25-byte message, otherwise nothing is
        // decoded.
        if (serviceData.size < 2 + MSG) return emptyList()
        val hdr = serviceData[0].toInt() and 0xFF   // 0x0D jelzi a Remote ID adatot, az üzenet a 2. bájttól kezdődik
        if (hdr != 0x0D) return emptyList()
        // Byte 1 is skipped, and every later byte goes to parseMessage.
        val payload = serviceData.copyOfRange(2, serviceData.size)
        return parseMessage(payload)
    }

    /** Wi-Fi vendor IE tartalma (OUI-val kezdve) -> üzenetek listája. */
    fun parseWifiVendorIe(ie: ByteArray): List<Info> {
        // [0..2]=FA:0B:BC OUI, [3]=0x0D OUI-típus, az üzenet az 5. bájttól kezdődik
        if (ie.size < 8) return emptyList()
        if ((ie[0].toInt() and 0xFF) != 0xFA) return emptyList()
        if ((ie[1].toInt() and 0xFF) != 0x0B || (ie[2].toInt() and 0xFF) != 0xBC) return emptyList()
        val ouiType = ie[3].toInt() and 0xFF
        if (ouiType != 0x0D) return emptyList()
        // Byte 4 is skipped, and decoding starts at index 5.
        val payload = ie.copyOfRange(5, ie.size)
        return parseMessage(payload)
    }

    /** Egy Remote ID üzenet vagy üzenetcsomag dekódolása. */
    fun parseMessage(b: ByteArray): List<Info> {
        if (b.isEmpty()) return emptyList()
        val first = b[0].toInt() and 0xFF
        val out = mutableListOf<Info>()
        // Any other message type yields an empty list.
        when (first shr 4) {
            0xF -> { // üzenetcsomag
                if (b.size < 3) return out
                val msgSize = b[1].toInt() and 0xFF
                val count = b[2].toInt() and 0xFF
                // Only 25-byte messages and at most 9 are accepted. Otherwise the whole bundle
                // yields nothing.
                if (msgSize != MSG || count > 9) return out
                for (i in 0 until count) {
                    val off = 3 + i * msgSize
                    // Message i starts at 3 + i*25 (0 → 3, 1 → 28). A truncated trailing message
                    // is dropped, and earlier ones are kept.
                    if (off + msgSize <= b.size) out += parseMessage(b.copyOfRange(off, off + msgSize))
                }
            }
            0x0 -> basicId(b)?.let { out += it }
            0x1 -> location(b)?.let { out += it }
            0x4 -> system(b)?.let { out += it }
        }
        return out
    }

    private fun basicId(b: ByteArray): Info? {
        if (b.size < 22) return null
        val type = b[1].toInt() and 0x0F
        // NUL and space padding is trimmed, so an all-padding ID gives null.
        val id = String(b, 2, 20, Charsets.US_ASCII).trim('\u0000', ' ')
        if (id.isBlank()) return null
        return Info(uasId = id, uaType = type)
    }

    private fun location(b: ByteArray): Info? {
        if (b.size < 19) return null
        val flags = b[1].toInt() and 0xFF
        val ewDir = flags and 0x02 != 0
        val speedMult = flags and 0x01 != 0
        val dir = b[2].toInt() and 0xFF
        // The byte holds 0–179, and flag 0x02 adds 180 (90 → 270). Values of 180 or more give no
        // heading.
        val heading = if (dir in 0..179) (dir + if (ewDir) 180 else 0).toDouble() else null
        val speedByte = b[3].toInt() and 0xFF
        // 255 means unknown. For example, 100 → 25.0, or 138.75 when flag 0x01 is set.
        val speed = if (speedByte == 255) null
        else if (speedMult) (speedByte * 0.75) + 63.75 else speedByte * 0.25
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val lat = bb.getInt(5) / 1e7
        val lng = bb.getInt(9) / 1e7
        // 0,0 is treated as no position fix.
        if ((lat == 0.0 && lng == 0.0) || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        // Magasság: a 17., 15., majd 13. bájttól kezdődő mezők közül az első nem nulla
        // (0,5 m-es lépés, -1000 m eltolás).
        val alt = altQ15(bb, 17) ?: altQ15(bb, 15) ?: altQ15(bb, 13)
        return Info(lat = lat, lng = lng, alt = alt, heading = heading, speed = speed)
    }

    /**
     * Unsigned 16-bit with 0 meaning absent. For example, 2400 → 2400*0.5 − 1000 = 200.0 m.
     */
    private fun altQ15(bb: ByteBuffer, at: Int): Double? {
        val raw = bb.getShort(at).toInt() and 0xFFFF
        if (raw == 0) return null
        return raw * 0.5 - 1000
    }

    private fun system(b: ByteArray): Info? {
        if (b.size < 10) return null
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val lat = bb.getInt(2) / 1e7
        val lng = bb.getInt(6) / 1e7
        // 0,0 is treated as no operator position.
        if (lat == 0.0 && lng == 0.0) return null
        return Info(operatorLat = lat, operatorLng = lng)
    }
}
