package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

/**
 * Egy csoport.
 *
 * A SAR-csoport is ilyen csoport (`kind` = "sar"); a lezártságot a `status` jelzi.
 */
@Serializable
data class Group(
    val id: Long,
    val name: String,
    val inviteCode: String? = null,
    val ownerId: Long,
    val isDefault: Boolean = false,
    val shareLocation: Boolean = true,
    /** "sar" = SAR-csoport; egyébként hagyományos csoport. */
    val kind: String? = null,
    val status: String? = null,        // "closed" = lezárt SAR
) {
    /**
     * Exact, case-sensitive match, so a null kind means a regular group. In isActiveSar a null
     * status counts as active, because only "closed" ends it.
     */
    val isSar: Boolean get() = kind == "sar"

    /** Aktív (lezáratlan) SAR-csoport. */
    val isActiveSar: Boolean get() = isSar && status != "closed"
}
