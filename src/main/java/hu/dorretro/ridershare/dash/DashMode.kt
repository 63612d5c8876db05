/*
 * Two display modes, each with a stored id and a shown label.
 */
package hu.dorretro.ridershare.dash

/** Amit a kijelzőn mutatunk. */
enum class DashMode(val id: String, val label: String) {
    DIRTPING("dirtping", "DirtPing nézet"),
    MIRROR("mirror", "Teljes képernyő tükrözése");

    companion object {
        /**
         * Null or unknown ids fall back to DIRTPING.
         */
        fun of(id: String?): DashMode = entries.firstOrNull { it.id == id } ?: DIRTPING
    }
}
