/*
 * Shows the repository's saved tours as a browsable car list and opens a TourCarScreen for the
 * tapped tour's id. A coroutine started in init collects the tours flow while the screen is at
 * least STARTED and calls invalidate on each emission. The host then requests a fresh template,
 * which reads the flow's current value.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.tourSummary
import kotlinx.coroutines.launch

/** Saved tours list and selection. */
class ToursCarScreen(carContext: CarContext) : Screen(carContext) {

    private val repo = carContext.repository

    init {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { repo.tours.collect { invalidate() } }
        }
    }

    override fun onGetTemplate(): Template {
        val items = ItemList.Builder()
            .setNoItemsMessage("Még nincs túra. Tervezz egyet a weben!")
        // Only the first listLimit() tours become rows; the rest are dropped, not paged, and an
        // empty list shows the no-items message instead.
        repo.tours.value.take(carContext.listLimit()).forEach { tour ->
            items.addItem(
                Row.Builder()
                    .setTitle(tour.name)
                    .addText(tr(tourSummary(tour)))
                    .setOnClickListener { screenManager.push(TourCarScreen(carContext, tour.id)) }
                    .setBrowsable(true)
                    .build(),
            )
        }
        return ListTemplate.Builder()
            .setTitle(tr("Túrák"))
            .setHeaderAction(Action.BACK)
            .setSingleList(items.build())
            .build()
    }
}
