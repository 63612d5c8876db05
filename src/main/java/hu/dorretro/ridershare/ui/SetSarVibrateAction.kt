/*
 * Stores a vibration flag at construction and hands it to the repository's setSarVibrate when
 * invoked with a CoroutineScope, matching a scope-taking suspend function type.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope

internal class SetSarVibrateAction(private val repo: RiderRepository, private val enabled: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.setSarVibrate(enabled)
    }
}
