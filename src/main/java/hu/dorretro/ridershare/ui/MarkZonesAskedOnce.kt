/*
 * Suspends on the repository's markZonesAsked call and returns its result.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun markZonesAskedOnce(repository: RiderRepository) = repository.markZonesAsked()
