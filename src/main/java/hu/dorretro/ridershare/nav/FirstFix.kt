/*
 * Suspends until the repository's own-position flow holds a non-null fix, then returns that first
 * fix.
 */
package hu.dorretro.ridershare.nav

import hu.dorretro.ridershare.data.Fix

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal suspend fun Navigator.firstFix(): Fix =
    repo.myFix.filterNotNull().first()
