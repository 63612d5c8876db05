/*
 * Asks the repository to accept terms, reporting any failure through error rather than throwing.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.RiderRepository

suspend fun acceptTermsGate(
    repo: RiderRepository,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { repo.acceptTerms() }
        .onFailure { error.value = it.message ?: "Hiba történt" }
    // Reset on success and failure alike.
    busy.value = false
}
