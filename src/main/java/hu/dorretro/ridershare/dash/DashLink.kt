package hu.dorretro.ridershare.dash

import android.net.Network
import java.net.Inet4Address

/**
 * Egy elérhető kijelző-kapcsolat: a hálózat, a telefon és a kijelző IP-címe.
 */
data class DashLink(
    val kind: String,
    val network: Network?,     // a hálózat, amelyen a kijelző elérhető
    val phoneIp: Inet4Address, // saját IP ezen a linken
    val dashIp: Inet4Address?, // a kijelző IP-címe, ha ismert
    val prefixLength: Int = 24, // az alhálózat prefixhossza
)
