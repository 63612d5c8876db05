/*
 * Suspends while the repository records the guide as seen.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

suspend fun markGuideSeen(repository: RiderRepository) {
    repository.markGuideSeen()
}
