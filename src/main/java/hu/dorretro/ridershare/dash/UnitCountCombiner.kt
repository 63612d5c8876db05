package hu.dorretro.ridershare.dash

/**
 * Combine-transform that combines a Unit signal with a count and emits Unit for every change.
 */
class UnitCountCombiner {
    /**
     * The count value is ignored; a change in either input yields Unit.
     */
    suspend operator fun invoke(unit: Unit, count: Int) { }
}
