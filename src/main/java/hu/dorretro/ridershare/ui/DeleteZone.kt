/*
 * Deletes the privacy zone held by a Dialog.DeleteZone; any other dialog fails the cast.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun deleteZone(repository: RiderRepository, dialog: Dialog) {
    repository.deletePrivacyZone((dialog as Dialog.DeleteZone).zone)
}
