/*
 * Holds the pairing data for a display and derives everything else from it: the action bit flags
 * give the supported link types, and together with ssid, mac, source and modelId they drive the
 * labels and the model guess. toJson writes absent optional fields as empty strings and fromJson
 * turns blanks back into null, so a saved pairing round-trips.
 */
package hu.dorretro.ridershare.dash

import org.json.JSONObject

/**
 * A kijelző párosítási adatai (Wi-Fi pont / Wi-Fi Direct).
 */
data class DashPairing(
    val ssid: String,
    val password: String,
    val mac: String? = null,
    val action: Int = 1,          // 1 = Wi-Fi pont, 8 = Wi-Fi Direct
    val modelId: String? = null,
    val serial: String? = null,
    val name: String? = null,
    val channel: String? = null,
    val source: String = "carbit",
) {
    /**
     * Bit 0x1 or 0x2 marks the display's own Wi-Fi point; the default action 1 sets it, action 8
     * does not, and 9 sets both.
     */
    val supportsAp: Boolean get() = (action and 0x3) != 0
    val supportsP2p: Boolean get() = (action and 0x8) != 0
    /**
     * Also true without bit 0x80 when only a MAC is known, such as an empty ssid with a mac.
     */
    val phoneHotspot: Boolean get() = (action and 0x80) != 0 || (ssid.isEmpty() && mac != null)
    val isDirect: Boolean get() = ssid.startsWith("DIRECT-", ignoreCase = true)

    /** Megjelenítendő név: név, SSID, MAC vagy alapfelirat. */
    val label: String get() = name?.takeIf { it.isNotBlank() }
        ?: ssid.ifBlank { mac ?: "Motor kijelző" }

    /** A kapcsolat típusának felirata. */
    val kindLabel: String get() = when {
        // Checks run in order, so a phone hotspot with a password falls through to the P2P and
        // Wi-Fi point checks.
        phoneHotspot && password.isEmpty() -> "telefon hotspot"
        supportsP2p && !supportsAp -> "Wi-Fi Direct"
        supportsP2p -> "Wi-Fi pont / Wi-Fi Direct"
        else -> "a kijelző Wi-Fi pontja"
    }

    /**
     * Becsült motortípus a forrás, a modelId és az SSID alapján; ismeretlennél null.
     */
    val modelGuess: String? get() = when {
        // Source checks come first, so a "kove" pairing wins over any modelId.
        source == "kove" -> "Kove (nem támogatott)"
        source == "morini" || modelId == "21333" ||
            modelId == "21322" || ssid.startsWith("MLN_") -> "Moto Morini"
        modelId == "37416" -> "CFMOTO 675"
        modelId in setOf("66660703", "66660721", "66660732") -> "CFMOTO 800NK (US)"
        // The same modelId splits by link type: P2P support or a DIRECT- SSID means the 1000 MT-X.
        modelId == "37426" ->
            if (supportsP2p || isDirect) "CFMOTO 1000 MT-X" else "CFMOTO 800MT / 800NK Advanced"
        modelId == "66660742" -> "CFMOTO MotoPlay (fekvő)"
        modelId == "66660736" || ssid.contains("CLC450", ignoreCase = true) -> "CFMOTO CL-C450"
        ssid.startsWith("ZT5G", ignoreCase = true) -> "Zontes"
        ssid.startsWith("Voge-5G", ignoreCase = true) -> "Voge"
        // Only pairings made through manual() carry source "manual".
        ssid.startsWith("bj", ignoreCase = true) && source == "manual" -> "Benelli TRK"
        else -> null
    }

    /** JSON forma mentéshez. */
    fun toJson(): String = JSONObject().apply {
        put("ssid", ssid)
        put("pwd", password)
        put("mac", mac ?: "")
        put("action", action)
        put("modelid", modelId ?: "")
        put("sn", serial ?: "")
        put("name", name ?: "")
        put("channel", channel ?: "")
        put("source", source)
    }.toString()

    companion object {
        /**
         * JSON-ból visszaállítja a párosítást; null vagy hibás bemenetnél null.
         */
        fun fromJson(text: String?): DashPairing? = try {
            // optString gives an empty string for missing keys; missing action and source fall
            // back to 1 and "carbit", matching the constructor defaults.
            if (text == null) null else JSONObject(text).let { o ->
                DashPairing(
                    ssid = o.optString("ssid"),
                    password = o.optString("pwd"),
                    // Kept in the one spelling that DashWifi compares and joins with.
                    mac = o.optString("mac").ifBlank { null }?.let { DashQr.normalizeMac(it) ?: it },
                    action = o.optInt("action", 1),
                    modelId = o.optString("modelid").ifBlank { null },
                    serial = o.optString("sn").ifBlank { null },
                    name = o.optString("name").ifBlank { null },
                    channel = o.optString("channel").ifBlank { null },
                    source = o.optString("source", "carbit"),
                )
            }
        } catch (_: Throwable) { null }

        /** Kézzel megadott Wi-Fi pont. */
        fun manual(ssid: String, password: String): DashPairing =
            DashPairing(ssid = ssid.trim(), password = password, source = "manual")
    }
}
