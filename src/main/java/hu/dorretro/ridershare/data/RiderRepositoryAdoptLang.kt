/*
 * Startup step that passes the user value current at call time to adoptLang; the scope is not
 * used.
 */
package hu.dorretro.ridershare.data

import kotlinx.coroutines.CoroutineScope

internal class RiderRepositoryAdoptLang(
    private val repository: RiderRepository
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val current = repository._user.value
        repository.adoptLang(current)
    }
}
