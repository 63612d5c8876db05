package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState

import hu.dorretro.ridershare.data.RiderRepository

suspend fun reloadLeaderboard(repository: RiderRepository, on: Boolean, reload: MutableIntState) {
    // Failures are ignored; the records are reloaded either way.
    runCatching { repository.setLeaderboard(on) }
    // Runs only after setLeaderboard returns or fails, so the reload never starts before the
    // request ends.
    reload.intValue += 1
}
