/*
 * Picks a display profile by checking identification fields against fixed rules in order. The
 * first matching branch wins, so moving a branch changes which display it catches. fromClientInfo
 * checks the client info first and falls back to guess, which reads only the pairing data. Both
 * end at LEGACY when nothing matches.
 */
package hu.dorretro.ridershare.dash

import org.json.JSONObject

/** Kijelzőtípusonkénti beállítások (touch, insetek, videóparaméterek, vászonméret). A guess() a
 *  párosítási adatokból, a fromClientInfo() a kijelző client info JSON-jából választ profilt. */
data class DashProfile(
    val name: String,
    val touch: Boolean = false,
    val supportFunction: Int = 128,
    val insetTop: Int = 0,
    val insetBottom: Int = 0,
    val insetLeft: Int = 0,
    val insetRight: Int = 0,
    val video: VideoParams = VideoParams(),
    /** Rögzített vászonméret; null esetén nincs megadva. */
    val canvas: Pair<Int, Int>? = null,
) {
    companion object {
        /** Ismeretlen kijelző: alapértelmezett profil. */
        val LEGACY = DashProfile("Ismeretlen EasyConnect kijelző", supportFunction = 0)

        /** CFMOTO 1000 MT-X: touch, 1280x608-as vászon. */
        val MTX = DashProfile("CFMOTO 1000 MT-X", touch = true, canvas = 1280 to 608)

        /** Moto Morini X-Cape (Yunmo): saját videóparaméterekkel. */
        val YUNMO = DashProfile(
            "Moto Morini X-Cape (Yunmo)",
            video = VideoParams(10, 2_000_000, 2, false),
        )

        /** Felismerés a párosítási adatokból (forrás, modelId, SSID). */
        fun guess(p: DashPairing): DashProfile = when {
            // Morini is checked first, so its modelIds or MLN_ prefix win over later rules. The
            // source and MLN_ checks are case-sensitive, unlike the ZT5G and Voge-5G checks.
            p.source == "morini" || p.modelId == "21333" || p.modelId == "21322" ||
                p.ssid.startsWith("MLN_") -> DashProfile("Moto Morini", video = VideoParams(highProfile = false))
            p.modelId == "37416" -> DashProfile("CFMOTO 675", supportFunction = 0)
            p.modelId == "66660736" -> DashProfile("CFMOTO CL-C450", supportFunction = 0)
            p.ssid.startsWith("ZT5G", ignoreCase = true) -> DashProfile("Zontes")
            p.ssid.startsWith("Voge-5G", ignoreCase = true) -> DashProfile("Voge")
            // 37426: P2P/direkt kapcsolatnál 1000 MT-X, egyébként 800MT.
            p.modelId == "37426" && (p.supportsP2p || p.isDirect) -> MTX
            // This must stay after the P2P/direct branch for 37426, or MTX could never be chosen.
            p.modelId == "37426" -> DashProfile("CFMOTO 800MT", touch = true)
            p.modelId in setOf("66660703", "66660721", "66660732", "66660742") -> DashProfile("CFMOTO 800NK / MotoPlay")
            else -> LEGACY
        }

        /** Profilválasztás a kijelző client info JSON-ja alapján (HUID/HUName/channel/verzió/csomagnév);
         *  ha ebből nem dönthető el, a guess() eredménye. */
        fun fromClientInfo(info: JSONObject, pairing: DashPairing, wideCanvas: Boolean): DashProfile {
            // optString returns an empty string for a missing key. Absent fields then simply fail
            // every equality and prefix test below, and HUID falls back to the lowercase key.
            val huid = info.optString("HUID").ifEmpty { info.optString("huid") }
            val huname = info.optString("HUName")
            // The channel is read with opt and toString, so numeric and string values both compare
            // against the id strings. A missing channel gives an empty string.
            val channelId = info.opt("channel")?.toString().orEmpty()
            val sdkVer = info.optString("sdkVersion")
            val appVer = info.optString("version_name")
            val pkg = info.optString("package_name")
            val supportLandscapeAdaptive = info.optBoolean("supportLandscapeAdaptive", false)
            // Both helpers ignore case. contains tests only HUName, and version tests the start of
            // version_name.
            fun contains(other: String) = huname.contains(other, ignoreCase = true)
            fun version(prefix: String) = appVer.startsWith(prefix, ignoreCase = true)
            return when {
                // This branch comes first, so a CRCP HUID yields 800NK (US) even when a later
                // channel or version rule would match.
                huid.startsWith("CRCP", ignoreCase = true) ||
                    (sdkVer.startsWith("0.9.23") && pkg == "linux_no_package") -> DashProfile("CFMOTO 800NK (US)")
                channelId == "66660736" ||
                    contains("48FB4C") -> DashProfile("CFMOTO CL-C450", supportFunction = 0)
                channelId == "21333" || channelId == "21322" ||
                    huid.startsWith("CARB", ignoreCase = true) ||
                    info.optInt("flavor", 0) == 51 -> DashProfile("Moto Morini", video = VideoParams(highProfile = false))
                // The CFDL26 branches split by package. The motoplay package gives MTX. The
                // easyconnect package gives 800NK Advanced only for a 6KWV HUID with neither
                // landscape adaptivity nor a wide canvas, so the same HUID with wideCanvas true
                // falls through to 800MT.
                version("CFDL26") && pkg == "com.cfmoto.cfdashmotoplay" -> MTX
                version("CFDL26") && pkg == "com.cfmoto.easyconnect" &&
                    huid.startsWith("6KWV", ignoreCase = true) &&
                    !supportLandscapeAdaptive && !wideCanvas ->
                    DashProfile("CFMOTO 800NK Advanced", touch = true, insetTop = 22)
                version("CFDL26") && pkg == "com.cfmoto.easyconnect" -> DashProfile("CFMOTO 800MT", touch = true)
                channelId == "66660742" -> DashProfile("CFMOTO MotoPlay (fekvő)")
                // HUName is tested case-insensitively here. Only inputs that match none of the
                // branches above reach this check.
                huname.startsWith("CFDL16", ignoreCase = true) -> DashProfile("CFMOTO 675 (CFDL16)", supportFunction = 0)
                else -> guess(pairing).takeUnless { it == LEGACY } ?: LEGACY
            }
        }
    }
}
