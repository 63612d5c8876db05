/*
 * Shows the saved places as a car place list, ordered by straight-line distance from the last
 * known car position. A lifecycle-bound collector calls invalidate on every emission of the
 * repository's places, and onGetTemplate then rebuilds all rows from the current value. Tapping a
 * row starts navigation to that place as a single waypoint, and the action strip button hands the
 * car context to saveHere.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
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
import kotlinx.coroutines.launch

/** Saved places: nearest first, each row starts navigation. */
class PoisCarScreen(carContext: CarContext) : Screen(carContext) {
    private val repo: RiderRepository = carContext.repository

    init {
        lifecycleScope.launch {
            // repeatOnLifecycle stops collecting when the screen drops below STARTED and starts
            // again on return, so invalidate is only requested while the screen is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) { repo.pois.collect { invalidate() } }
        }
    }

    override fun onGetTemplate(): Template {
        // Null before any position is known; then every distance is null, and the stable sort
        // keeps the repository's order.
        val pos = CarPosition.last
        val items = ItemList.Builder().setNoItemsMessage("Még nincs elmentett hely")
        // Pairs each place with its distance, or null. Distances null, 300 and 120 come out as
        // 120, 300, null, and the host's list limit is applied only after sorting.
        repo.pois.value
            .map { it to pos?.let { p -> haversine(p.latitude, p.longitude, it.lat, it.lng) } }
            // places without a known distance go last
            .sortedWith(compareBy(nullsLast<Double>()) { it.second })
            .take(carContext.placeListLimit())
            .forEach { (poi, m) ->
                items.addItem(Row.Builder()
                    .setTitle(poi.name)
                    // Without a distance the row must be browsable: the place-list template takes no row without one.
                    .setBrowsable(m == null)
                    .addText(textWithDistance(m, poi.note?.takeIf { it.isNotBlank() } ?: "Navigálás ide"))
                    .setOnClickListener {
                        // The row title doubles as the destination label; the coordinates are
                        // those captured when this template was built.
                        carContext.startNavigation( listOf(Waypoint(poi.lat, poi.lng, poi.name)),
                            poi.name)
                    }
                    .build())
            }

        // The action strip holds the screen's single extra action, saving the current spot.
        return PlaceListNavigationTemplate.Builder()
            .setTitle(tr("Helyek"))
            .setHeaderAction(Action.BACK)
            .setItemList(items.build())
            .setActionStrip(ActionStrip.Builder()
                .addAction(Action.Builder().setTitle(tr("Mentés itt"))
                    .setOnClickListener { saveHere(carContext) }
                    .build())
                .build())
            .build()
    }
}
