package hu.dorretro.ridershare.dash

/** How the phone reaches the dash: either way, Wi-Fi Direct only, or the dash's access point only. */
enum class TransportChoice(val id: String, val label: String) {
    AUTO("auto", "Automatikus"),
    P2P("p2p", "Wi-Fi Direct"),
    AP("ap", "Wi-Fi pont");

    companion object {
        fun of(id: String?): TransportChoice = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
