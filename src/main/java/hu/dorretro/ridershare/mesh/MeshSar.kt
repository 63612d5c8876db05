package hu.dorretro.ridershare.mesh

/**
 * Az egyetlen, rögzített SAR-mesh beállítás.
 */
object MeshSar {
    /** A SAR csatorna neve. */
    const val CHANNEL = "DirtPingSAR"

    /** A csatorna PSK-ja (base64). */
    const val PSK = "REPLACE_WITH_BASE64_PSK"

    /**
     * LoRa spreading factor, bandwidth and coding rate; every node on the channel needs identical
     * values.
     */
    const val SF = 9
    const val BW = 250
    const val CR = 8  // 4/8

    /** A kiküldött csomagok hop-limitje. */
    const val HOP_LIMIT = 7

    /** Engedélyezi a duty-cycle korlát felülírását. */
    const val OVERRIDE_DUTY_CYCLE = true
}
