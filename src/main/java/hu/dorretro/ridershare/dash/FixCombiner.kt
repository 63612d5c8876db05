package hu.dorretro.ridershare.dash

import hu.dorretro.ridershare.data.Fix

/** Combine-transform that emits whether either of the two fixes is available. */
class FixCombiner {
    /**
     * True when at least one fix is non-null; both null gives false.
     */
    suspend operator fun invoke(own: Fix?, loc: Fix?): Boolean = (own ?: loc) != null
}
