/*
 * Selects a directory group in the repository by passing only its id.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.DirectoryGroup
import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun selectDirectoryGroup(repository: RiderRepository, group: DirectoryGroup) {
  repository.selectGroup(group.id)
}
