/*
 * Suspends while the repository stores the chosen base map.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.BaseMap
import hu.dorretro.ridershare.data.RiderRepository

suspend fun updateBaseMap(repository: RiderRepository, map: BaseMap) {
    repository.setBaseMap(map)
}
