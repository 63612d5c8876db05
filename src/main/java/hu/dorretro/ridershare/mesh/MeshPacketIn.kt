package hu.dorretro.ridershare.mesh

import org.json.JSONObject

/** Incoming mesh payload; which of the optional fields are set depends on [port]. */
data class MeshPacketIn(
    val from: Long,
    val to: Long,
    val id: Long,
    val port: Int,
    val fromName: String,
    val text: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val time: Long = 0L,
    val dp: JSONObject? = null,
    val hops: Int? = null,
    val rssi: Int? = null,
)
