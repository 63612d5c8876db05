/*
 * Refreshes SAR state in a loop until the scope stops being active, sleeping between refreshes.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun refreshSarMeLoop(
  repository: RiderRepository,
  scope: CoroutineScope,
) {
  while (scope.isActive) {
    repository.refreshSarMe()
    // Poll more often while any SAR operation is active.
    val interval = if (repository.sarMe.value?.operations.orEmpty().any { it.status == "active" }) 15_000L else 30_000L
    // With a null sarMe or no operations, the interval falls back to 30 seconds.
    delay(interval)
  }
}
