package hu.dorretro.ridershare.dash

/** Snapshot of the dash state. */
data class DashStatus(
    val running: Boolean = false,
    val mode: DashMode = DashMode.DIRTPING,
    val wifi: String = "",
    val wifiUp: Boolean = false,
    val linkState: LinkState = LinkState.IDLE,
    val link: String = "",
    val streaming: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val profile: String? = null,
    val frames: Long = 0,
    val bitrate: Int = 0,
    val error: String? = null,
    val rival: Boolean = false,
    val hotspot: Boolean = false,
)
