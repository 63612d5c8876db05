/*
 * Lists the waypoints of the saved tour with id tourId and starts navigation from the car display,
 * either to a single point or through the whole tour. The tour is looked up again from repo.tours
 * on every template build. A lifecycle-bound collector invalidates the screen whenever the tours
 * emit, so deletions and edits show up. When the car's last position is known, each row shows its
 * straight-line distance.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.PlaceListNavigationTemplate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.launch

/**
 * Egy mentett túra pontjai. Bármelyik pontra indít navigációt az autókijelzőről,
 * vagy az egész túrára. Ha a túrát időközben törlik, üzenetet mutatunk
 * visszalépéssel.
 */
class TourCarScreen(
    carContext: CarContext,
    private val tourId: Long,
) : Screen(carContext) {

    private val repo = carContext.repository

    init {
        // A túrák változásakor újrarajzoljuk a képernyőt.
        lifecycleScope.launch {
            // Collection runs only while the screen is at least STARTED. It stops when the screen
            // drops below that state and resumes on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                repo.tours.collect { invalidate() }
            }
        }
    }

    override fun onGetTemplate(): Template {
        // A tour missing from the current list gives a message screen with a back action, not a
        // crash.
        val tour = repo.tours.value.firstOrNull { it.id == tourId }
            ?: return MessageTemplate.Builder("Ez a túra már nem érhető el.")
                .setTitle(tr("Túra"))
                .setHeaderAction(Action.BACK)
                .build()

        // This may be null before any position is known; every row's distance is then null.
        val last = CarPosition.last
        val items = ItemList.Builder()
        // Only the first placeListLimit() waypoints get rows. The tour action below still uses the
        // full waypoint list.
        tour.waypoints.take(carContext.placeListLimit()).forEachIndexed { i, waypoint ->
            val d = if (last != null) {
                haversine(last.latitude, last.longitude, waypoint.lat, waypoint.lng)
            } else {
                null
            }
            // Labels are positional. With four points: 0 is "Indulás", 1 is "2. pont", 2 is "3.
            // pont", 3 is "Cél". With a single point, index 0 is also lastIndex and the first
            // branch wins, giving "Indulás". If the limit cuts the list, no visible row gets
            // "Cél".
            val label = when (i) {
                0 -> "Indulás"
                tour.waypoints.lastIndex -> "Cél"
                else -> "${i + 1}. pont"
            }
            items.addItem(
                Row.Builder()
                    .setTitle(tr(waypoint.name.ifBlank { label }))
                    // Without a distance the row must be browsable: the place-list template takes no row without one.
                    .setBrowsable(d == null)
                    .addText(textWithDistance(d, label))
                    .setOnClickListener {
                        // Only this one waypoint is passed, but the tour's mode and id go with it.
                        // A blank name becomes the tour name plus the positional label.
                        carContext.startNavigation(
                            listOf(waypoint),
                            waypoint.name.ifBlank { "${tour.name} – $label" },
                            tour.mode,
                            tour.id,
                        )
                    }
                    .build(),
            )
        }

        return PlaceListNavigationTemplate.Builder()
            .setTitle(tour.name)
            .setHeaderAction(Action.BACK)
            .setItemList(items.build())
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle(tr("Túra indítása"))
                            .setOnClickListener {
                                // All waypoints are passed here, including any beyond the row
                                // limit.
                                carContext.startNavigation( tour.waypoints, tour.name, tour.mode, tour.id)
                            }
                            .build(),
                    )
                    .build(),
            )
            .build()
    }
}
