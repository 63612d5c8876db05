/*
 * Lists the latest known locations of other riders, nearest to the car first. It follows the same
 * flow as the places screen: the locations stream triggers invalidate, and each rebuild filters
 * out the signed-in user, pairs every rider with a distance, sorts, trims to the host limit and
 * adds one row per rider. Each row shows a role label, speed and age of the fix, and tapping it
 * starts navigation to that rider's position.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.PlaceListNavigationTemplate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.formatAgo
import hu.dorretro.ridershare.ui.formatSpeed
import kotlinx.coroutines.launch

/** Other riders, nearest first; each row starts navigation. */
class RidersCarScreen(carContext: CarContext) : Screen(carContext) {
    private val repo: RiderRepository = carContext.repository

    init {
        lifecycleScope.launch {
            // Each location update triggers a full rebuild, but only while the screen is at least
            // STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) { repo.locations.collect { invalidate() } }
        }
    }

    override fun onGetTemplate(): Template {
        val pos = CarPosition.last
        // Null when no user is known; then the filter only drops entries whose userId is also
        // null.
        val me = repo.user.value?.id
        val items = ItemList.Builder()
            .setNoItemsMessage("Most senki más nem látható")
        // The detail text drops any null part from formatSpeed or formatAgo, so a rider without
        // speed shows just the role and age, joined by " · ".
        repo.locations.value
            .filter { it.userId != me }
            .map { it to pos?.let { p -> haversine(p.latitude, p.longitude, it.lat, it.lng) } }
            // riders without a known distance go last
            .sortedWith(compareBy(nullsLast<Double>()) { it.second })
            .take(carContext.placeListLimit())
            .forEach { (r, meters) ->
                val detail = listOfNotNull(
                    if (r.roaming) "barangol" else "túratárs",
                    formatSpeed(r),
                    formatAgo(r.updatedAt),
                ).joinToString(" · ")
                // A row whose distance is unknown stays browsable, since the place-list template
                // rejects rows without one.
                items.addItem(Row.Builder()
                    .setTitle(r.name)
                    // Without a distance the row must be browsable: the place-list template takes no row without one.
                    .setBrowsable(meters == null)
                    .addText(textWithDistance(meters, detail))
                    .setOnClickListener {
                        // Navigates to where the rider was at build time; a later location update
                        // rebuilds the row but does not change a route already started.
                        carContext.startNavigation(
                            listOf(Waypoint(r.lat, r.lng, r.name)),
                            r.name)
                    }
                    .build())
            }

        // No action strip here, unlike the places screen.
        return PlaceListNavigationTemplate.Builder()
            .setTitle(tr("Társak"))
            .setHeaderAction(Action.BACK)
            .setItemList(items.build())
            .build()
    }
}
