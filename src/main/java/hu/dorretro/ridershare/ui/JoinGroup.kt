/*
 * Suspend wrapper that hands the join code to the repository unchanged.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun joinGroup(repo: RiderRepository, code: String) {
    repo.joinGroup(code)
}
