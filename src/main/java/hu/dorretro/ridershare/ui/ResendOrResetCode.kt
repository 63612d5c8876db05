package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.RiderRepository

// Sends a new code: a password-reset code in RESET mode, otherwise a verification code.
internal suspend fun resendOrResetCode(
    repo: RiderRepository,
    mode: MutableState<Mode>,
    server: MutableState<String>,
    email: MutableState<String>,
    info: MutableState<String>,
) {
    if (mode.value == Mode.RESET) repo.forgotPassword(server.value, email.value)
    else repo.resendCode(email.value)
    // Reached only if the request didn't throw. The address is trimmed for display only.
    info.value = "Új kódot küldtünk ide: ${email.value.trim()}."
}
