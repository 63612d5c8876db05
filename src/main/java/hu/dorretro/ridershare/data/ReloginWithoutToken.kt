/*
 * Startup step that calls relogin with a reason text; the scope argument is not used.
 */
package hu.dorretro.ridershare.data

import kotlinx.coroutines.CoroutineScope

internal class ReloginWithoutToken(
    private val repository: RiderRepository
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.relogin("indulás token nélkül")
    }
}
