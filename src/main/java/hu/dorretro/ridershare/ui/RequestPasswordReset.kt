package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.RiderRepository

// Requests a reset code and switches the login screen to RESET mode with cleared inputs.
internal suspend fun requestPasswordReset(
    repo: RiderRepository,
    server: MutableState<String>,
    email: MutableState<String>,
    mode: MutableState<Mode>,
    code: MutableState<String>,
    password: MutableState<String>,
    info: MutableState<String>,
) {
    repo.forgotPassword(server.value, email.value)
    // Runs only after forgotPassword returns, so a failed request keeps the current mode and
    // inputs.
    mode.value = Mode.RESET; code.value = ""; password.value = ""
    // Wording doesn't confirm that the account exists.
    info.value = "Ha van fiók ezzel a címmel (${email.value.trim()}), küldtünk rá egy 6 jegyű kódot. Add meg, és válassz új jelszót."
}
