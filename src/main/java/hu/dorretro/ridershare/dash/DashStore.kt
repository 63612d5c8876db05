package hu.dorretro.ridershare.dash

import android.content.Context
import androidx.core.content.edit

/** Pairing, mode and per-head-unit facts persisted in shared preferences. */
class DashStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("dash", Context.MODE_PRIVATE)

    var pairing: DashPairing?
        get() = DashPairing.fromJson(prefs.getString(KEY_PAIRING, null))
        set(value) = prefs.edit { if (value == null) remove(KEY_PAIRING) else putString(KEY_PAIRING, value.toJson()) }

    var mode: DashMode
        get() = DashMode.of(prefs.getString(KEY_MODE, null))
        set(value) = prefs.edit { putString(KEY_MODE, value.id) }

    var transport: TransportChoice
        get() = TransportChoice.of(prefs.getString(KEY_TRANSPORT, null))
        set(value) = prefs.edit { putString(KEY_TRANSPORT, value.id) }

    /** Bluetooth address and name of the paired device. */
    var btAddress: String?
        get() = prefs.getString(KEY_BT_ADDR, null)
        set(value) = prefs.edit { if (value == null) remove(KEY_BT_ADDR) else putString(KEY_BT_ADDR, value) }
    var btName: String?
        get() = prefs.getString(KEY_BT_NAME, null)
        set(value) = prefs.edit { if (value == null) remove(KEY_BT_NAME) else putString(KEY_BT_NAME, value) }

    // Facts stored per host SSID.
    fun winningTransport(ssid: String): String? = prefs.getString("tr:$ssid", null)
    fun setWinningTransport(ssid: String, value: String) = prefs.edit { putString("tr:$ssid", value) }
    /** Whether this SSID has been approved. */
    fun approved(ssid: String): Boolean = prefs.getBoolean("ok:$ssid", false)
    /**
     * Approval is only ever set to true here, and forget() clears it.
     */
    fun setApproved(ssid: String) = prefs.edit { putBoolean("ok:$ssid", true) }
    /** Stored canvas size for this SSID, saved as "WxH". */
    fun canvas(ssid: String): Pair<Int, Int>? = prefs.getString("cv:$ssid", null)?.split('x')?.let {
        val w = it.getOrNull(0)?.toIntOrNull(); val h = it.getOrNull(1)?.toIntOrNull()
        if (w != null && h != null) w to h else null
    }
    fun setCanvas(ssid: String, w: Int, h: Int) = prefs.edit { putString("cv:$ssid", "${w}x$h") }

    /** "Forget this head unit" — clears the pairing AND every per-head fact stored for it. */
    fun forget() {
        // The SSID must be read before the pairing is removed, or the per-SSID keys could not be
        // found. With no pairing, any per-SSID facts stay in place.
        val ssid = pairing?.ssid
        prefs.edit {
            remove(KEY_PAIRING)
            ssid?.let { remove("tr:$it"); remove("ok:$it"); remove("cv:$it") }
        }
    }

    private companion object {
        const val KEY_PAIRING = "pairing"
        const val KEY_MODE = "mode"
        const val KEY_BT_ADDR = "btAddress"
        const val KEY_BT_NAME = "btName"
        const val KEY_TRANSPORT = "transport"
    }
}
