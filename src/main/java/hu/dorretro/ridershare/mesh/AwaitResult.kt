/*
 * Suspends until the deferred completes and returns whatever value it holds.
 */
package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitResult(d: CompletableDeferred<Any?>): Any? = d.await()
