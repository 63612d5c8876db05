package hu.dorretro.ridershare.data

import java.io.IOException

/**
 * HTTP-hiba státuszkóddal és üzenettel. `needsVerification` jelzi,
 * hogy a hibát hiányzó megerősítés okozta.
 */
class ApiException(
    val status: Int,
    message: String,
    val needsVerification: Boolean = false
) : IOException(message)
