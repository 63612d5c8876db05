/*
 * Forwards a chosen group id to the repository's selectGroup.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

private suspend fun selectRiderGroup(repo: RiderRepository, id: Long) {
    repo.selectGroup(id)
}
