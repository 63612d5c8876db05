/*
 * Suspends until the deferred completes and returns its Boolean outcome.
 */
package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitWaiter(waiter: CompletableDeferred<Boolean>): Boolean = waiter.await()
