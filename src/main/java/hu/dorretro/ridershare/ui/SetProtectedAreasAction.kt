/*
 * Suspending action that toggles protected areas: it reads the current value and stores its
 * opposite through the repository, so true becomes false.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.RiderRepository

class SetProtectedAreasAction(
    private val repo: RiderRepository,
    private val protectedAreas: State<Boolean>
) {
    suspend operator fun invoke() {
        repo.setProtectedAreas(!protectedAreas.value)
    }
}
