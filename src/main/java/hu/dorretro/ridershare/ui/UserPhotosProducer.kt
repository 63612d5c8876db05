/*
 * Loads a profile's photos into a produceState scope for Compose, keyed by the user id carried in
 * the dialog.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.ProduceStateScope

import hu.dorretro.ridershare.data.Photo
import hu.dorretro.ridershare.data.RiderRepository

// A profil fotói; hiba esetén üres lista.
internal class UserPhotosProducer(
    private val repo: RiderRepository,
    private val dialog: Dialog,
) : suspend (ProduceStateScope<List<Photo>>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<List<Photo>>) {
        // The cast sits inside runCatching, so both a dialog that is not a Profile and a failing
        // API call end up as an empty list.
        scope.value = runCatching { repo.api.userPhotos((dialog as Dialog.Profile).userId) }
            .getOrDefault(emptyList())
    }
}
