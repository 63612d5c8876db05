/*
 * Suspends until the deferred completes; an exceptional completion is rethrown here.
 */
package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitBond(done: CompletableDeferred<Unit>) = done.await()
