package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

suspend fun refreshSarTasks(repository: RiderRepository) {
    // These run one after another; if the first throws, the user's own tasks aren't refreshed.
    repository.refreshSarTasks()
    repository.refreshMySarTasks()
}
