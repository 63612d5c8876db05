/*
 * Suspending wrapper that passes the chosen display settings straight to the repository.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.DisplaySettings
import hu.dorretro.ridershare.data.RiderRepository

suspend fun setDisplaySettingsCall(repo: RiderRepository,
                                   settings: DisplaySettings) {
    repo.setDisplay(settings)
}
