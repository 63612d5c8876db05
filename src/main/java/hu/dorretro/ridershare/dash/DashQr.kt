package hu.dorretro.ridershare.dash

/** Helpers for what a dash's pairing QR carries. */
object DashQr {
    /** A MAC address in any common spelling as six upper-case hex groups joined by ':'; null when it is none. */
    fun normalizeMac(s: String?): String? {
        val hex = s?.filter { it.isLetterOrDigit() }?.uppercase() ?: return null
        if (hex.length != 12 || hex.any { it !in "0123456789ABCDEF" }) return null
        return hex.chunked(2).joinToString(":")
    }
}
