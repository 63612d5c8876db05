/*
 * Runs the repository's POI creation inside runCatching and discards the result, so callers get no
 * success or error signal.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

// Creates a POI; failures are ignored.
private suspend fun createPoiQuietly(
    repository: RiderRepository,
    name: String,
    lat: Double,
    lng: Double,
    category: String,
) {
    runCatching { repository.createPoi(name, lat, lng, category) }
}
