/*
 * Records the chosen base map as three preference booleans, at most one of which is true, matching
 * base; every call rewrites all three keys.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetBaseMapAction(
    private val base: BaseMap
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[RiderRepository.Keys.satellite] = base == BaseMap.SATELLITE
        p[RiderRepository.Keys.topo] = base == BaseMap.TOPO
        p[RiderRepository.Keys.trails] = base == BaseMap.TRAILS
    }
}
