/*
 * Selects the tour's group in the repository, passing only tour.groupId.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour

internal suspend fun selectTourGroup(repository: RiderRepository, tour: Tour) {
    repository.selectGroup(tour.groupId)
}
