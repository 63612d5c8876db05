package hu.dorretro.ridershare.dash

/** A VPN that takes all traffic keeps the phone from opening sockets to the dash. */
class VpnBlockedException(cause: Exception) : Exception("Egy VPN blokkolja a kapcsolatot a kijelzővel", cause)
