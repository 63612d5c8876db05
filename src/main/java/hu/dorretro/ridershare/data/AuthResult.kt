/*
 * Serializable outcome whose fields all have defaults, so absent keys decode as null or false.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(
    val token: String? = null,
    val user: User? = null,
    val needsVerification: Boolean = false,
    val email: String? = null,
)
