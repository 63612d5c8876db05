package hu.dorretro.ridershare.dash

/**
 * Combine-transform over five boolean flags that emits Unit for every change.
 */
class TileFlagsCombiner {
    /**
     * All five flag values are discarded; only a change in any of them matters.
     */
    suspend operator fun invoke(
        hasOsm: Boolean,
        hasHillshade: Boolean,
        hasNautical: Boolean,
        hasMetropolis: Boolean,
        hasTraffic: Boolean,
    ) { }
}
