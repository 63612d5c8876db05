package hu.dorretro.ridershare.mesh

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until d completes; rethrows if it completed exceptionally.
 */
private suspend fun awaitResult(d: CompletableDeferred<Any?>): Any? = d.await()
