/*
 * Turns any change among locations, tours, POIs and the two counts into a bare Unit signal.
 */
package hu.dorretro.ridershare.dash

import hu.dorretro.ridershare.data.Poi
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.Tour

/** Combine-transform that emits Unit for every upstream change. */
class DashDataCombiner {
    /**
     * The empty body returns Unit, so none of the five arguments reaches downstream.
     */
    suspend operator fun invoke(
        locations: List<RiderLocation>,
        tours: List<Tour>,
        pois: List<Poi>,
        unreadTraps: Long?,
        traffic: Long?,
    ) { }
}
