/*
 * Hands avatar deletion to the repository and returns whatever deleteAvatar returns.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal suspend fun deleteAvatarOnce(repository: RiderRepository) = repository.deleteAvatar()
