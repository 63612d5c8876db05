package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun repeatRefreshLoop(repo: RiderRepository, scope: CoroutineScope) {
    // Csoportadatok 12 ciklusonként (kb. 30 mp-enként); a többi ciklusban
    // csak a pozíciók frissülnek. Az üzenetek minden ciklusban.
    var tick = 0
    // Tick 0 runs group refresh and flush; offline sync first runs at tick 60.
    while (scope.isActive) {
        // Only this refresh is caught; failures in refreshLocations or refreshMessages end the
        // loop.
        if (tick % 12 == 0) runCatching { repo.refreshGroupData() }
        else repo.refreshLocations()
        repo.refreshMessages()
        // Kb. két percenként flusholja a naplót (nem minden tickre)
        if (tick % 48 == 0) runCatching { repo.recorder.flush() }
        // Kb. ötpercenként a háttérben szinkronizálja az offline tárolt adatokat
        if (tick % 120 == 60) repo.syncOfflineInBackground()
        tick++
        delay(2500)
    }
}
