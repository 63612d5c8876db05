package hu.dorretro.ridershare.dash

/** What the H.264 stream to a dash is encoded with. */
data class VideoParams(
    val fps: Int = 30,
    val bitrate: Int = 4_000_000,
    /** Seconds between keyframes. */
    val keyframeSeconds: Int = 1,
    val highProfile: Boolean = true,
)
