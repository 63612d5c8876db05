package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.data.AuthResult
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.launch

/** Sign-in, sign-up, the e-mailed code and the password reset, against the server the rider names. */
@Composable
fun LoginScreen(repo: RiderRepository) {
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf(Mode.LOGIN) }
    val server = remember { mutableStateOf(repo.serverUrl.value) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val info = remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var vehicle by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    /** Runs a request with the busy flag and error line; an answer that wants the code goes to VERIFY. */
    fun run(call: suspend () -> Any?) {
        busy = true; error = ""
        scope.launch {
            runCatching { call() }
                .onSuccess { r -> if (r is AuthResult && r.token == null && r.needsVerification) { mode.value = Mode.VERIFY; code.value = "" } }
                .onFailure { error = it.message ?: "Hiba történt" }
            busy = false
        }
    }

    @Composable
    fun Field(state: MutableState<String>, label: String, keyboard: KeyboardType = KeyboardType.Text, secret: Boolean = false) =
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(tr(label)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("RiderShare", style = MaterialTheme.typography.headlineMedium)
            Text(tr(when (mode.value) {
                Mode.LOGIN -> "Bejelentkezés"
                Mode.REGISTER -> "Regisztráció"
                Mode.VERIFY -> "Írd be a 6 jegyű kódot, amit e-mailben küldtünk."
                Mode.RESET -> "Új jelszó"
            }), style = MaterialTheme.typography.titleMedium)
            if (mode.value == Mode.LOGIN || mode.value == Mode.REGISTER) Field(server, "Szerver", KeyboardType.Uri)
            Field(email, "E-mail", KeyboardType.Email)
            if (mode.value == Mode.REGISTER) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(tr("Név")) }, singleLine = true)
                OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text(tr("Becenév")) }, singleLine = true)
                Text(tr("Jármű"))
                Column { vehicleList(vehicle).forEach { (title, key, m) ->
                    title?.let { Text(tr(it), style = MaterialTheme.typography.labelMedium) }
                    FilterChip(vehicle == key, { vehicle = key }, label = { Text("${m.icon} ${tr(m.label)}") })
                } }
            }
            if (mode.value == Mode.VERIFY || mode.value == Mode.RESET) Field(code, "Kód", KeyboardType.Number)
            if (mode.value != Mode.VERIFY) Field(password, if (mode.value == Mode.RESET) "Új jelszó" else "Jelszó", KeyboardType.Password, secret = true)
            if (info.value.isNotEmpty()) Text(tr(info.value))
            if (error.isNotEmpty()) Text(tr(error), color = MaterialTheme.colorScheme.error)
            Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
                when (mode.value) {
                    Mode.LOGIN -> run { repo.login(server.value, email.value, password.value) }
                    Mode.REGISTER -> run { repo.register(server.value, name.trim(), email.value, password.value, vehicle, nickname.trim().ifEmpty { null }) }
                    Mode.VERIFY -> run { repo.verify(server.value, email.value, code.value.trim()) }
                    Mode.RESET -> run { repo.resetPassword(server.value, email.value, code.value.trim(), password.value) }
                }
            }) {
                Text(tr(when (mode.value) {
                    Mode.LOGIN -> "Belépés"
                    Mode.REGISTER -> "Regisztrálok"
                    Mode.VERIFY -> "Megerősítés"
                    Mode.RESET -> "Jelszó mentése"
                }))
            }
            when (mode.value) {
                Mode.LOGIN -> {
                    TextButton({ mode.value = Mode.REGISTER; error = "" }) { Text(tr("Nincs még fiókod? Regisztrálj")) }
                    TextButton({ run { requestPasswordReset(repo, server, email, mode, code, password, info) } }, enabled = !busy) { Text(tr("Elfelejtett jelszó")) }
                }
                Mode.REGISTER -> TextButton({ mode.value = Mode.LOGIN; error = "" }) { Text(tr("Van már fiókom")) }
                Mode.VERIFY, Mode.RESET -> {
                    TextButton({ run { resendOrResetCode(repo, mode, server, email, info) } }, enabled = !busy) { Text(tr("Új kód küldése")) }
                    TextButton({ mode.value = Mode.LOGIN; error = ""; info.value = "" }) { Text(tr("Vissza")) }
                }
            }
        }
    }
}
