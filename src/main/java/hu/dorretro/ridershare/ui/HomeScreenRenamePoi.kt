package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableIntState
import hu.dorretro.ridershare.data.RiderRepository

/** Renames the POI of a rename dialog, then bumps the blocks tick. */
internal suspend fun homeScreenRenamePoi(
    repo: RiderRepository,
    d: Dialog.RenamePoi,
    name: String,
    category: String,
    note: String,
    vis: String,
    blocksTick: MutableIntState,
) {
    // Runs only if renamePoi returns without throwing, so a failed rename leaves the tick
    // unchanged.
    repo.renamePoi(d.poi, name, category, note, vis)
    blocksTick.intValue++
}
