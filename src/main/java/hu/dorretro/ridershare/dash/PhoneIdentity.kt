package hu.dorretro.ridershare.dash

import android.os.Build
import org.json.JSONObject

/** Who the phone says it is to a PXC dash (reply 0x10011 to its ClientInfo). */
class PhoneIdentity {
    fun clientInfo(huid: String?, supportFunction: Int, touch: Boolean): ByteArray = JSONObject()
        .put("HUID", huid ?: "")
        .put("phoneName", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("platform", "android")
        .put("osVersion", Build.VERSION.RELEASE)
        .put("appName", "RiderShare")
        .put("supportFunction", supportFunction)
        .put("touch", touch)
        .toString().toByteArray()
}
